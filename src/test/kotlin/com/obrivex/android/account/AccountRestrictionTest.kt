/*
 * Drives a freshly started app through SMS sign-in for an account that the test server holds as
 * suspended, checks that the restriction notice shows instead of a sign-in, and checks that the
 * appeal text reaches the server. The steps must run in this order: seed the suspension, open
 * login, get a captcha, answer it from the server, wait for the SMS code, confirm, then appeal.
 */
package com.obrivex.android.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Suspension

/** From the app's start, a suspended account's SMS sign-in shows the restriction notice, and its appeal reaches the server. */
@RunWith(RobolectricTestRunner::class)
class AccountRestrictionTest : LoginScreenHarness() {
    @Test
    fun suspendedSignInShowsNoticeAndFilesAppeal() {
        val account = server.auth.accountForPhone("13800000621")
        // The suspension is keyed by the account's id, so it has to be in place before the sign-in
        // reaches the server; its first value, s-621, is the key the appeal is later stored under.
        server.auth.suspensions[account.id] = Suspension("s-621", "发布违规内容", "appeal-token-621")
        openLogin()
        compose.onNodeWithText("手机号登录").performClick()
        field(0).performTextInput("13800000621")
        compose.onNodeWithText("获取验证码").performScrollTo().performClick()
        // The answer is looked up on the server by the view model's captcha key, so typing can
        // only start once that key is non-blank.
        compose.until(10_000) { vm.login.value.captchaKey.isNotBlank() }
        field(2).performTextInput(server.auth.captchaAnswer(vm.login.value.captchaKey)!!)
        compose.until(20_000) { vm.login.value.codeSent && vm.login.value.devSmsCode.isNotBlank() }
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        compose.waitFor("封禁原因：发布违规内容")
        // The notice shows while the app stays signed out.
        assertFalse(vm.loggedIn.value)
        compose.onNodeWithText("申诉说明").performTextInput("内容是我本人原创")
        compose.onNodeWithText("提交申诉").performSemanticsAction(SemanticsActions.OnClick)
        compose.until(10_000) { server.account.appeals.containsKey("s-621") }
        compose.waitFor("申诉已提交，请等待平台核查。")
        // The server keeps the exact typed text under the suspension's id.
        assertEquals("内容是我本人原创", server.account.appeals["s-621"])
    }
}
