package com.obrivex.android.browse

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.TestServer
import com.obrivex.android.ui.GameExitConfirmationDialog
import com.obrivex.android.ui.LocalComplianceController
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
import stubs.server.Identity

/**
 * Running a work: the player gets a run session and its launchUrl from the stand-in, and confirming
 * the exit dialog closes the player and the session. (WorkPlayerHost itself waits for
 * FullScreenRunner in Components.kt, so this hosts its exit dialog; the work's WebView is left out
 * because androidx.webkit under Robolectric reports algorithmic darkening without a WebView APK to
 * set it.)
 */
@RunWith(RobolectricTestRunner::class)
class WorkRunTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aWorkOpensItsLaunchUrlAndConfirmedExitEndsTheSession() {
        val server = TestServer.server
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = signedInViewModel(activity, compose, "13800000701")
        val userId = server.auth.accounts.values.first { it.phone == "13800000701" }.id
        server.account.identities[userId] = Identity("张三", "110101199001011237", 36)
        activity.setContent {
            val player by vm.workPlayer.state.collectAsState()
            val exit by vm.workPlayer.exitConfirmation.collectAsState()
            CompositionLocalProvider(LocalComplianceController provides vm.compliance) {
                val running = player?.takeIf { it.phase == WorkPlayerPhase.Running }
                if (running != null && exit == running.generation) {
                    GameExitConfirmationDialog(
                        onContinue = { vm.workPlayer.cancelExit(running.generation) },
                        onConfirm = { vm.workPlayer.confirmExit(running.generation) },
                    )
                }
            }
        }
        vm.workPlayer.open(WorkPlayRequest("3", "作品 3"))
        compose.until { vm.workPlayer.state.value?.phase != WorkPlayerPhase.Connecting }
        val started = vm.workPlayer.state.value
        assertEquals("${started?.error} / ${vm.compliance.play.value.message}", WorkPlayerPhase.Running, started?.phase)
        val url = vm.workPlayer.state.value!!.url!!
        assertTrue(url, url.startsWith(server.baseUrl + "/play/3/index.html"))
        assertTrue(server.account.sessions.values.any { it.userId == userId && it.open })

        vm.workPlayer.requestExit(vm.workPlayer.state.value!!.generation)
        compose.until { compose.onAllNodesWithText("是否退出当前游戏").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("是").performClick()
        compose.until { vm.workPlayer.state.value == null }
        compose.until { server.account.sessions.values.none { it.userId == userId && it.open } }
    }
}
