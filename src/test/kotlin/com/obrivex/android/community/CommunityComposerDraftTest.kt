/*
 * Covers the composer's local drafts. Text typed and then abandoned through the leave prompt stays
 * on the device, is listed on the drafts page and reopens into the editor. A listed draft is
 * deleted only after the delete is confirmed. Each test signs in with its own phone number, starts
 * the app, switches to the Community tab and opens the composer through openComposer. Before each
 * reopen, the test leaves the composer and waits until "草稿箱" is gone. The first test also checks
 * that nothing with the draft's title reached the test server.
 */
package com.obrivex.android.community

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A post left unfinished in the composer is kept as a local draft and reopened from the drafts page. */
@RunWith(RobolectricTestRunner::class)
class CommunityComposerDraftTest : CommunityHarness() {
    private val server = TestServer.server

    /**
     * Waits for the compose button, opens the composer and blocks until its "草稿箱" entry shows, so
     * the indexed text fields that follow belong to the composer.
     */
    private fun openComposer() {
        compose.until { compose.onAllNodes(hasContentDescription("发布帖子")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("发布帖子").performClick()
        compose.waitFor("草稿箱")
    }

    @Test
    fun leftDraftIsReopenedFromTheDraftsPage() {
        signInBeforeStart("13912380004")
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        openComposer()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("没写完的攻略")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("第一关先往左走")
        // Leaving asks first; the draft stays on the device.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("离开").performClick()
        // Waits until the composer has closed; otherwise the next openComposer could match the
        // "草稿箱" of the composer still leaving the screen.
        compose.until { compose.onAllNodes(hasText("草稿箱")).fetchSemanticsNodes().isEmpty() }

        openComposer()
        compose.onNodeWithText("草稿箱").performClick()
        compose.waitFor("没写完的攻略")
        // The entry carries the device-draft label, which ties it to the local store.
        compose.onNodeWithText("本机草稿", substring = true).assertExists()
        compose.onNodeWithText("没写完的攻略").performClick()
        compose.until { compose.onAllNodes(hasSetTextAction() and hasText("没写完的攻略")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitFor("第一关先往左走")
        // Leaving never sent the draft to the server: no post on TestServer.server carries its
        // title.
        assertTrue(server.community.posts.values.none { it.title == "没写完的攻略" })
    }

    @Test
    fun aLocalDraftIsDeletedFromTheDraftsPageAfterConfirming() {
        // A different phone number from the first test, so this test's drafts belong to a separate
        // account.
        signInBeforeStart("13912380005")
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        openComposer()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("不要了的草稿")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("这段内容之后会删掉")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("离开").performClick()
        compose.until { compose.onAllNodes(hasText("草稿箱")).fetchSemanticsNodes().isEmpty() }

        openComposer()
        compose.onNodeWithText("草稿箱").performClick()
        compose.waitFor("不要了的草稿")
        // onNodeWithContentDescription fails if more than one "草稿操作" menu is on screen, so this
        // step needs this account to have a single local draft.
        compose.onNodeWithContentDescription("草稿操作").performClick()
        compose.onNodeWithText("删除草稿").performClick()
        // The delete asks first; cancelling keeps the draft.
        compose.waitFor("取消")
        // The first pass cancels at the prompt, and the draft must still be listed afterwards.
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("不要了的草稿").assertExists()
        compose.onNodeWithContentDescription("草稿操作").performClick()
        compose.onNodeWithText("删除草稿").performClick()
        compose.waitFor("取消")
        // The second pass confirms with "删除"; the empty-state text and a zero count of the title
        // show the draft is gone.
        compose.onNodeWithText("删除").performClick()
        compose.waitFor("还没有本机草稿")
        compose.onAllNodes(hasText("不要了的草稿")).assertCountEquals(0)
    }
}
