package com.obrivex.android.browse

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.ui.WorkPlayRequest
import com.obrivex.android.ui.WorkPlayerPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The player over the app's shell: a work opened by an account without real-name verification
 * fails at the stand-in's run session, and the shell's WorkPlayerHost shows the failure with a
 * close button that ends the player.
 */
@RunWith(RobolectricTestRunner::class)
class WorkRunShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aWorkTheServerWontRunShowsItsFailureOverTheShellAndCloses() {
        val server = TestServer.server
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { shown("同意") }
        compose.onNodeWithText("同意").performClick()
        val vm = signedInViewModel(activity, compose, "13800000711")
        val userId = server.auth.accounts.values.first { it.phone == "13800000711" }.id

        vm.workPlayer.open(WorkPlayRequest("3", "作品 3"))
        waitFor { vm.workPlayer.state.value?.phase == WorkPlayerPhase.Failed }
        val error = vm.workPlayer.state.value!!.error
        waitFor { shown("作品 3") && shown(error) }
        assertTrue(server.account.sessions.values.none { it.userId == userId && it.open })

        compose.onNodeWithText("关闭").performClick()
        waitFor { vm.workPlayer.state.value == null }
        assertEquals(false, shown("作品 3"))
    }
}
