package com.obrivex.android.community

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A post is previewed as it will be shown, published from the preview, then found in the author's posts and reopened. */
@RunWith(RobolectricTestRunner::class)
class CommunityComposerPreviewTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun postIsPreviewedPublishedAndReopenedFromMyPosts() {
        signInBeforeStart("13912380012")
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.until { compose.onAllNodes(hasContentDescription("发布帖子")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("发布帖子").performClick()
        compose.waitFor("预览")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("预览过的帖子")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("第二关的门要先拉开关")
        compose.onNodeWithText("预览").performClick()
        compose.waitFor("帖子预览")
        // The preview draws the post, not the editor's fields.
        compose.onNodeWithText("预览过的帖子").assertExists()
        compose.onNodeWithText("第二关的门要先拉开关").assertExists()
        assertTrue(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
        assertTrue(server.community.posts.values.none { it.title == "预览过的帖子" })

        // The preview's publish button (a send icon) stands beside its 继续修改.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("继续修改")) and !hasText("继续修改") and !hasContentDescription("返回编辑")).performClick()
        compose.waitFor("已发布")
        assertEquals("PUBLISHED", server.community.posts.values.single { it.title == "预览过的帖子" }.status)

        // The author's posts on the server; a published one shows its record, then opens for editing.
        compose.onNodeWithText("查看我的帖子").performScrollTo().performClick()
        compose.waitFor("我的帖子")
        // The Community feed under the composer shows the new post too, as a card with its comment count.
        val row = hasText("预览过的帖子") and !hasText("评论", substring = true)
        compose.until { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performClick()
        compose.waitFor("帖子记录")
        compose.onNodeWithText("已发布 ·", substring = true).assertExists()
        compose.onNodeWithText("刷新").performClick()
        compose.waitFor("编辑帖子")
        compose.until { compose.onAllNodes(hasSetTextAction() and hasText("预览过的帖子")).fetchSemanticsNodes().isNotEmpty() }
    }
}
