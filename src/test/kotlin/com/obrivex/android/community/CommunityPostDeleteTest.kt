/*
 * Publishes a post as the signed-in account, opens it from the Community feed and uses its header
 * menu twice. The first delete is cancelled, and the post must stay PUBLISHED. The second is
 * confirmed, and the post must turn DELETED and leave the screen. The post object that save
 * returned is read after each step, so its status shows what the server holds.
 */
package com.obrivex.android.community

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The author deletes their own post from its page, after confirming; it leaves the stand-in and the feed. */
@RunWith(RobolectricTestRunner::class)
class CommunityPostDeleteTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun authorDeletesTheirPostAfterConfirming() {
        // The post is saved under the same id the app signs in with, which is why the menu is
        // expected to offer 编辑 and 删除.
        val me = signInBeforeStart("13912380002")
        val post = server.community.save(null, me, buildJsonObject {
            put("title", JsonPrimitive("要删掉的帖子"))
            put("contentHtml", JsonPrimitive("<p>这篇写错了不要了</p>"))
        }, draft = false)!!
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("要删掉的帖子")
        compose.onNodeWithText("要删掉的帖子").performClick()
        // The post's page is open once its header's menu shows; the author is offered edit and
        // delete there in place of report.
        compose.until(60_000) { compose.onAllNodes(hasContentDescription("更多操作")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.waitFor("编辑")
        compose.onNodeWithText("举报").assertDoesNotExist()
        compose.onNodeWithText("删除").performClick()
        // Backing out of the confirmation must not change the post on the server.
        compose.onNodeWithText("取消").performClick()
        assertEquals("PUBLISHED", post.status)
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.waitFor("删除")
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确定删除").performClick()
        // Both parts must hold at once: the server marks the post DELETED, and no node anywhere
        // still shows its title.
        compose.until { post.status == "DELETED" && compose.onAllNodesWithText("要删掉的帖子").fetchSemanticsNodes().isEmpty() }
    }
}
