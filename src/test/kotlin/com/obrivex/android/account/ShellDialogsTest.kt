package com.obrivex.android.account

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.runtime.AndroidRuntime
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.platform.uiKeyValueStore
import com.obrivex.android.ui.AnnouncementReceipts
import com.obrivex.android.ui.ApiAnnouncementSource
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.ContentReportDialog
import com.obrivex.android.ui.ObriVexTheme
import com.obrivex.android.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Dialogs over the shell's pages: the announcements from the More tab's 公告 card, from the app's
 * start; the content report form as the shell (MainScaffoldContentBody) hosts it, with the app's own
 * runtime and AppViewModel.
 */
@RunWith(RobolectricTestRunner::class)
class ShellDialogsTest : LoginScreenHarness() {
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun signedInRuntime(phone: String): AppRuntime = runBlocking {
        AndroidRuntime.get(ApplicationProvider.getApplicationContext()).also { rt ->
            val (challengeId, _) = rt.api.loginCaptcha(forSms = true)
            val code = rt.api.sendPhoneCode(phone, challengeId, server.auth.captchaAnswer(challengeId)!!)
            // Saving the verified login into the runtime's auth store lets the view model built
            // later come up logged in.
            rt.authStore.save(rt.api.verifyPhoneLogin(phone, code), freshLogin = true)
        }
    }

    @Test
    fun reportWithRequiredDetailSubmits() {
        val rt = signedInRuntime("13800007801")
        lateinit var vm: AppViewModel
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ObriVexTheme {
                vm = viewModel()
                val report = vm.contentReportUiState.collectAsState().value
                // With no target, nothing is composed, so the dialog shows only while a report is
                // open and goes away once it is dismissed.
                val target = report.target ?: return@ObriVexTheme
                ContentReportDialog(target, report.requestKey, report.busy, report.error, report.receipt, vm::dismissContentReport) {
                    vm.submitContentReport(it)
                }
            }
        }
        compose.until(15_000) { vm.ready.value && vm.loggedIn.value }
        // Opens a report on a community post from the UI thread, as a user's tap would.
        compose.runOnUiThread { vm.openContentReport(ContentReportTarget(ContentReportTargetType.COMMUNITY_POST, "p77", "一篇帖子")) }
        compose.until(15_000) { shown("举报帖子") }
        // 其他 can lie outside the visible part of the reason list, so the list is scrolled to it
        // before the tap.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("其他"))
        compose.onNodeWithText("其他").performClick()
        // OTHER needs a detail before it can be sent.
        compose.onNodeWithText("提交举报").assertIsNotEnabled()
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        // The detail has spaces around it; the assertion below expects "反复刷屏" without them, so
        // they are trimmed before the server stores it.
        compose.onNode(hasSetTextAction()).performTextInput("  反复刷屏  ")
        compose.onNodeWithText("提交举报").performClick()
        compose.until(15_000) { shown("举报已提交") }
        val userId = rt.authStore.currentAuth()!!.userId
        // The server keys a report as user id, type and target id, with COMMUNITY_POST stored as
        // POST. getValue throws if no report was stored.
        val stored = server.misc.reports.getValue("$userId:POST:p77")
        assertEquals("OTHER" to "反复刷屏", stored["reason"] to stored["detail"])
        compose.onNodeWithText("完成").performClick()
        // 完成 dismisses the report, which sets the view model's target back to null.
        compose.until(15_000) { vm.contentReportUiState.value.target == null }
    }
}
