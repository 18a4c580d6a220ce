/*
 * Saves a composer draft to the cloud, then checks that reopening it shows the server's copy
 * instead of what was typed on this device. The test signs in before start, types a title and body
 * into the composer's first two text fields, saves to the cloud, then edits the stored post
 * directly on the shared test server and raises its revision. It leaves and reopens the composer,
 * then picks the drafts page's cloud tab and the draft. The last wait only succeeds if the changed
 * body from the server is loaded into the editor.
 */
package com.obrivex.android.community

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A draft saved to the cloud is listed on the drafts page's cloud tab and reopened from the server's copy. */
@RunWith(RobolectricTestRunner::class)
class CommunityComposerCloudTest : CommunityHarness() {
    private val server = TestServer.server

    /**
     * Waits for the Community tab's compose button, presses it, and returns only once the
     * composer's "草稿箱" entry is on screen, so text-field indexes used after it refer to the
     * composer's fields.
     */
    private fun openComposer() {
        compose.until { compose.onAllNodes(hasContentDescription("发布帖子")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("发布帖子").performClick()
        compose.waitFor("草稿箱")
    }

    @Test
    fun cloudDraftIsListedAndReopenedFromTheServer() {
        signInBeforeStart("13912380011")
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        openComposer()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("云端攻略草稿")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("先存在云端的一段内容")
        compose.onNodeWithText("保存到云端").performScrollTo().performClick()
        compose.waitFor("已保存到云端草稿")
        // single fails if the title matches zero posts or several, so the title must be unique
        // across every test sharing TestServer.server.
        val post = server.community.posts.values.single { it.title == "云端攻略草稿" }
        assertEquals("DRAFT", post.status)
        // Finished on another device: the server's copy now differs from the one on this device.
        post.contentHtml = "<p>在另一台设备上写完的内容</p>"
        // The stored revision is raised along with the body edit, so the server's copy differs
        // from the device's saved one in both content and revision.
        post.revision += 1

        compose.onNodeWithContentDescription("返回").performClick()
        // Waits until the composer has closed, with no "草稿箱" left on screen, so the next
        // openComposer cannot be satisfied by the closing composer.
        compose.until { compose.onAllNodes(hasText("草稿箱")).fetchSemanticsNodes().isEmpty() }
        openComposer()
        compose.onNodeWithText("草稿箱").performClick()
        compose.onNodeWithText("云端").performClick()
        compose.waitFor("云端攻略草稿")
        compose.onNodeWithText("云端攻略草稿").performClick()
        // A text field holding the title shows that the draft was loaded into the editor before
        // the body text is checked.
        compose.until { compose.onAllNodes(hasSetTextAction() and hasText("云端攻略草稿")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitFor("在另一台设备上写完的内容")
    }
}
