package com.obrivex.android.browse

import com.obrivex.android.startApp
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.ui.WorkPlayRequest
import com.obrivex.android.ui.WorkPlayerPhase
import com.obrivex.android.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The player over the app's shell: a work opened by an account without real-name verification
 * fails at the stand-in's run session, and the shell's WorkPlayerHost shows the failure with a
 * close button that ends the player.
 */
@RunWith(RobolectricTestRunner::class)
class WorkRunShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Matches by substring, so an error message embedded in a longer line of the overlay still
     * counts as shown.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aWorkTheServerWontRunShowsItsFailureOverTheShellAndCloses() {
        val server = TestServer.server
        val activity = compose.startApp()
        val vm = signedInViewModel(activity, compose, "13800000711")
        val userId = server.auth.accounts.values.first { it.phone == "13800000711" }.id

        // The request carries work id "3" and its title; the title is what the overlay shows.
        vm.workPlayer.open(WorkPlayRequest("3", "作品 3"))
        compose.until { vm.workPlayer.state.value?.phase == WorkPlayerPhase.Failed }
        // The error is taken from the player's state instead of a fixed string, so the on-screen
        // check follows whatever message the failure carries.
        val error = vm.workPlayer.state.value!!.error
        compose.until { shown("作品 3") && shown(error) }
        // A refused start leaves no open session behind for this user.
        assertTrue(server.account.sessions.values.none { it.userId == userId && it.open })

        compose.onNodeWithText("关闭").performClick()
        // Closing clears the player's state to null, and with it the overlay's title.
        compose.until { vm.workPlayer.state.value == null }
        assertEquals(false, shown("作品 3"))
    }
}
