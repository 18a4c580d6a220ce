package com.obrivex.android.community

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An edit the server refuses as stale offers the post's latest copy, opened on its record page. */
@RunWith(RobolectricTestRunner::class)
class CommunityPostReviewLatestTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun anEditRefusedAsStaleOpensTheServersLatestCopyOnItsRecordPage() {
        val me = signInBeforeStart("13912380006")
        val post = server.community.save(null, me, buildJsonObject {
            put("title", JsonPrimitive("第一版标题"))
            put("contentHtml", JsonPrimitive("<p>最早写下的一段正文内容</p>"))
        }, draft = false)!!
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("第一版标题", 60_000)
        compose.onNodeWithText("⋯").performClick()
        compose.waitFor("编辑帖子")
        compose.onNodeWithText("编辑帖子").performClick()
        compose.until(60_000) { compose.onAllNodes(hasSetTextAction() and hasText("第一版标题")).fetchSemanticsNodes().isNotEmpty() }
        // Meanwhile the post is changed elsewhere: the composer's copy is stale.
        server.community.save(post.id, me, buildJsonObject {
            put("title", JsonPrimitive("别处改过的标题"))
            put("contentHtml", JsonPrimitive("<p>别处改过的一段正文内容</p>"))
        }, draft = false)!!
        compose.onNode(hasSetTextAction() and hasText("第一版标题")).performTextReplacement("这边的新标题")
        compose.onNodeWithText("提交更新").performScrollTo().performClick()
        compose.waitFor("重新载入", 60_000)
        assertTrue(post.title == "别处改过的标题")
        // Pressed through its click action (the bottom bar may lie over it); a press while the
        // refused submission still winds down does nothing, so it is pressed again until the page opens.
        compose.until(60_000) {
            val record = compose.onAllNodesWithText("帖子记录").fetchSemanticsNodes().isNotEmpty()
            if (!record) runCatching { compose.onNodeWithText("重新载入").performSemanticsAction(SemanticsActions.OnClick) }
            record
        }
        compose.waitFor("别处改过的一段正文内容")
    }
}
