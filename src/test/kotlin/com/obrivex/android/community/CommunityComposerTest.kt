/*
 * Runs two composer flows from the Community tab. The first publishes with a title and no body,
 * which must be refused with the body-length message and leave nothing on the server. It then
 * fills the body, publishes, and checks author, status and body on the stored post. The second
 * sends the post to a chosen work. It removes work 3 from the server after the directory has
 * listed it, so reading that work's community fails. It then puts the work back and retries before
 * publishing to it.
 */
package com.obrivex.android.community

import com.obrivex.android.startApp
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The post composer opened from the Community tab of the app's shell, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommunityComposerTest : CommunityHarness() {
    private val server = TestServer.server

    /**
     * Starts the app and selects the Community tab. Callers run signInBeforeStart before this,
     * since that sign-in has to come before startApp.
     */
    private fun openCommunity() {
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
    }

    @Test
    fun composerRefusesAnEmptyBodyThenPublishes() {
        // signInBeforeStart returns the account id, which is compared with the stored post's
        // authorId below.
        val me = signInBeforeStart("13912360002")
        openCommunity()
        compose.until { compose.onAllNodes(hasContentDescription("发布帖子")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("发布帖子").performClick()
        compose.waitFor("发帖")
        // Only the first text field, the title, is filled; the body stays empty for the refusal
        // check.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("新帖")
        compose.onNodeWithText("发布帖子").performScrollTo().performClick()
        compose.waitFor("正文至少写 10 个字")
        // The refusal happened before anything was sent: no post with this title exists on the
        // server.
        assertTrue(server.community.posts.values.none { it.title == "新帖" })

        // The publish button scrolled the page to the settings; the editor is the list's first item.
        compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("发布帖子"))).performScrollToKey("editor")
        // The body has 12 characters, above the 10-character minimum named by the refusal message.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("第三关的钥匙在二楼柜子里")
        compose.onNodeWithText("发布帖子").performScrollTo().performClick()
        compose.waitFor("已发布")
        val post = server.community.posts.values.single { it.title == "新帖" }
        assertTrue(post.authorId == me && post.status == "PUBLISHED" && "第三关的钥匙在二楼柜子里" in post.contentHtml)
        // "完成" closes the result, and the new title must then show on the screen the composer
        // returns to.
        compose.onNodeWithText("完成").performScrollTo().performClick()
        compose.waitFor("新帖")
    }

    /**
     * The destination is chosen on the composer's community page (the work-community directory); the post goes to that
     * work's board. A failed read of the chosen work's community is shown, and its retry reads it again.
     */
    @Test
    fun aWorkChosenAsTheDestinationGetsThePost() {
        signInBeforeStart("13912360003")
        openCommunity()
        compose.until { compose.onAllNodes(hasContentDescription("发布帖子")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("发布帖子").performClick()
        compose.waitFor("发帖")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("第三个作品的心得")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("第三关的钥匙在二楼柜子里")
        compose.onNodeWithText("发布到").performScrollTo().performClick()
        compose.waitFor("选择社区")
        // Work 3 must be listed before it is removed, so the directory entry comes from a read
        // made while the work still existed.
        compose.waitFor("作品 3", 60_000)
        // Removing the work from the server's map makes the composer's read of its community fail;
        // the removed value is kept so it can be put back.
        val work = server.works.works.remove("3")!!
        compose.onNodeWithText("作品 3").performClick()
        compose.waitFor("发帖")
        compose.waitFor("社区信息读取失败，请重试后发布", 60_000)
        // The work is restored before the retry, so the second read succeeds and the error message
        // goes away.
        server.works.works["3"] = work
        compose.onNodeWithText("重试获取").performClick()
        compose.until(60_000) { compose.onAllNodesWithText("社区信息读取失败，请重试后发布").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("发布帖子").performScrollTo().performClick()
        compose.waitFor("已发布", 60_000)
        // The stored post's appId is the chosen work's id.
        assertEquals("3", server.community.posts.values.single { it.title == "第三个作品的心得" }.appId)
    }
}
