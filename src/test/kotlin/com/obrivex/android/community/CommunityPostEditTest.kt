/*
 * Publishes a post as the signed-in account and opens the edit action from the card's ⋯ menu in
 * the feed. It replaces only the title in the composer and submits, then checks that the server's
 * post has the new title, keeps its body and stays PUBLISHED.
 */
package com.obrivex.android.community

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/** The author edits a post from its menu in the feed: the composer loads it and submits the update. */
@RunWith(RobolectricTestRunner::class)
class CommunityPostEditTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun authorEditsAPostFromItsMenu() {
        val me = signInBeforeStart("13912380003")
        val post = server.community.save(null, me, buildJsonObject {
            put("title", JsonPrimitive("旧标题"))
            put("contentHtml", JsonPrimitive("<p>第二关要先拿到蓝色钥匙</p>"))
        }, draft = false)!!
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("旧标题")
        // Only one post is published here, so the single ⋯ node is that post's card menu;
        // onNodeWithText fails if more than one matches.
        compose.onNodeWithText("⋯").performClick()
        compose.waitFor("编辑帖子")
        compose.onNodeWithText("编辑帖子").performClick()
        // The composer loads the post's editable snapshot into the title and the body.
        compose.until { compose.onAllNodes(hasSetTextAction() and hasText("旧标题")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitFor("第二关要先拿到蓝色钥匙")
        // Replacement clears the field's existing text first, so the title becomes exactly 新标题 and
        // nothing is appended.
        compose.onNode(hasSetTextAction() and hasText("旧标题")).performTextReplacement("新标题")
        // The submit button may sit below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("提交更新").performScrollTo().performClick()
        compose.waitFor("已发布")
        assertTrue(post.title == "新标题" && "第二关要先拿到蓝色钥匙" in post.contentHtml && post.status == "PUBLISHED")
    }
}
