package com.obrivex.android.browse

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.TestServer
import com.obrivex.android.ui.AppWebView
import com.obrivex.android.ui.GameExitConfirmationDialog
import com.obrivex.android.ui.LocalComplianceController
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
import stubs.server.Identity

/**
 * Running a work: the player gets a run session from the stand-in, the work's WebView opens its
 * launchUrl, and confirming the exit dialog closes the player and the session. (WorkPlayerHost
 * itself waits for FullScreenRunner in Components.kt; this hosts its Running branch and dialog.)
 */
@RunWith(RobolectricTestRunner::class)
class WorkRunTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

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
                running?.let { AppWebView(modifier = Modifier.fillMaxSize(), url = it.url) }
                if (running != null && exit == running.generation) {
                    GameExitConfirmationDialog(
                        onContinue = { vm.workPlayer.cancelExit(running.generation) },
                        onConfirm = { vm.workPlayer.confirmExit(running.generation) },
                    )
                }
            }
        }
        vm.workPlayer.open(WorkPlayRequest("3", "作品 3"))
        compose.waitUntil(15_000) { vm.workPlayer.state.value?.phase != WorkPlayerPhase.Connecting }
        val started = vm.workPlayer.state.value
        assertEquals("${started?.error} / ${vm.compliance.play.value.message}", WorkPlayerPhase.Running, started?.phase)
        val url = vm.workPlayer.state.value!!.url!!
        assertTrue(url, url.startsWith(server.baseUrl + "/play/3/index.html"))
        compose.waitUntil(10_000) {
            webViews(activity.window.decorView).any { shadowOf(it).lastLoadedUrl == url }
        }
        assertTrue(server.account.sessions.values.any { it.userId == userId && it.open })

        vm.workPlayer.requestExit(vm.workPlayer.state.value!!.generation)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("是否退出当前游戏").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("是").performClick()
        compose.waitUntil(10_000) { vm.workPlayer.state.value == null }
        compose.waitUntil(10_000) { server.account.sessions.values.none { it.userId == userId && it.open } }
    }
}
