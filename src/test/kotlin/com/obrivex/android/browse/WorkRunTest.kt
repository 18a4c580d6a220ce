package com.obrivex.android.browse

import android.view.View
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.obrivex.android.TestServer
import com.obrivex.android.account.identityNumber
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.WorkPlayerPhase
import com.obrivex.android.until
import com.obrivex.android.webViews
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Running a work from the app's start: its page's run action goes through the real-name gate (a
 * refused identity, then a valid one), the player's WebView gets the runtime settings and loads the
 * run session's launchUrl from the stand-in, and confirming the exit closes the player and the session.
 */
@RunWith(RobolectricTestRunner::class)
class WorkRunTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The WebViews in the app's windows (the player is a dialog window of its own). */
    private fun webViews(): List<WebView> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        return roots.filterIsInstance<View>().flatMap(::webViews)
    }

    private fun enterIdentity(number: String) {
        compose.waitFor("提交实名认证", 30_000)
        compose.onNode(hasSetTextAction() and hasText("真实姓名")).performTextInput("张三")
        compose.onNode(hasSetTextAction() and hasText("身份证号码")).performTextInput(number)
        // The work page's clock runs by hand, so the gate's controls are pressed through their click actions.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.until { compose.onAllNodes(hasText("提交实名认证") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("提交实名认证").performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The page's run action (below the page's fold on this small screen, so tapped through its click action). */
    private fun runAction() = compose.onAllNodesWithText("在线游玩").onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aWorkRunsInItsWebViewAfterTheRealNameAndConfirmedExitEndsTheSession() {
        val server = TestServer.server
        FakeAndroidKeyStore.install()
        val userId = signInBeforeStart("13800000701")
        // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
        compose.mainClock.autoAdvance = false
        val activity = compose.startApp()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        compose.waitFor("作品 22", 30_000)
        compose.onAllNodesWithText("作品 22").onFirst().performClick()
        compose.waitFor("在线游玩", 30_000)
        runAction()

        // A number whose check digit is wrong is refused by the stand-in, and the gate says so.
        val valid = identityNumber("19900101")
        enterIdentity(valid.dropLast(1) + if (valid.last() == '0') '1' else '0')
        compose.until(30_000) { shown("实名信息未通过核验") }
        assertTrue(server.account.identities[userId] == null)
        enterIdentity(valid)
        compose.until(30_000) { server.account.identities.containsKey(userId) }
        compose.until(30_000) { !shown("提交实名认证") }
        // The first start was refused for the missing real name; the player offers it again.
        compose.until(30_000) { vm.workPlayer.state.value?.phase == WorkPlayerPhase.Failed && shown("重试") }
        compose.onAllNodesWithText("重试").onLast().performClick()

        compose.until(60_000) { vm.workPlayer.state.value?.phase == WorkPlayerPhase.Running && webViews().isNotEmpty() }
        val web = webViews().single()
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith(server.baseUrl + "/play/22/index.html"))
        val session = server.account.sessions.values.single { it.userId == userId && it.open }
        assertTrue(url, url.contains(session.id))
        // The settings that RuntimeWebSettings gives a work's WebView.
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && builtInZoomControls)
            assertEquals(false, allowFileAccess)
            assertEquals(100, textZoom)
        }

        // The player's exit handle rests half past the screen's edge: a tap brings it out, the next asks to exit.
        compose.until(30_000) {
            if (!shown("是否退出当前游戏")) compose.onAllNodesWithContentDescription("退出全屏").onLast().performSemanticsAction(SemanticsActions.OnClick)
            shown("是否退出当前游戏")
        }
        compose.onNodeWithText("是").performClick()
        compose.until(30_000) { vm.workPlayer.state.value == null }
        compose.until(30_000) { !session.open }
        assertTrue(webViews().isEmpty())
    }
}
