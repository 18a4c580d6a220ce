/*
 * Hosts only the comment input area in a bare activity, bound to a signed-in view model and to a
 * draft keyed by the work and the user. Its send and upload callbacks are passed on to the view
 * model as on the work's page. The test opens the composer from its placeholder, types, sends, and
 * then checks the server's comment store and that the composer has closed. Each wait idles the
 * main looper, so tasks posted there can run between polls.
 */
package com.obrivex.android.browse

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.TestServer
import com.obrivex.android.ui.WorkCommentInputArea
import com.obrivex.android.ui.rememberWorkCommentDraft
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Posting a comment on a work: the input bar opens the composer, and its send reaches the stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorkCommentComposerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each poll idles the Robolectric main looper before reading the condition, so results posted
     * back to the main thread are in place.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun aCommentTypedInTheComposerIsPosted() {
        val server = TestServer.server
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = signedInViewModel(activity, compose, "13800000711")
        // The id is needed both for the draft key and to match the posted comment's author.
        val userId = server.auth.accounts.values.first { it.phone == "13800000711" }.id
        // Wired as the work's page wires its input bar (HomeStoreAppDetailContent -> vm.submitBullet).
        activity.setContent {
            // The draft key joins work 3 and this user, as work-3:<id>; the send lambda reorders
            // its arguments into submitBullet's order for work "3".
            WorkCommentInputArea(
                rememberWorkCommentDraft("work-3:$userId"), true, {},
                { text, parentId, images, mentions, done -> vm.submitBullet("3", text, parentId, done, images, mentions) },
                uploadImage = { transfer, progress -> vm.runtime!!.api.uploadCommentImage(transfer, progress) },
            )
        }
        compose.onNodeWithText("有什么想法，展开说说").performClick()
        // The send button only shows once the composer has opened, so typing waits for it.
        waitFor { compose.onAllNodesWithText("发送").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("淘到一个好作品")
        compose.onNodeWithText("发送").performClick()
        // Matching work, author and text together keeps other comments in the shared server from
        // satisfying the wait.
        waitFor { server.works.comments.values.any { it.targetId == "3" && it.authorId == userId && it.content == "淘到一个好作品" } }
        // A sent comment closes the composer and empties the draft.
        waitFor { compose.onAllNodesWithText("发送").fetchSemanticsNodes().isEmpty() }
    }
}
