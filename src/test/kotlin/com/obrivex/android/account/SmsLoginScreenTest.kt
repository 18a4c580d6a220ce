package com.obrivex.android.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * SMS sign-in from the app's start (Me tab, 登录 / 注册) against the stand-in: the phone asks for
 * the image captcha, its answer sends the code; a code the server rejects keeps the account signed
 * out with the server's message, the right one signs in once the new account accepts the published
 * legal documents and sets its first password; settings' 退出登录 then signs out, and the remembered
 * device signs the same number in again from its captcha answer alone.
 */
@RunWith(RobolectricTestRunner::class)
class SmsLoginScreenTest : LoginScreenHarness() {
    @Test
    fun rejectedThenRightSmsCodeSignsInAndSettingsLogsOut() {
        openLogin()
        compose.onNodeWithText("手机号登录").performClick()
        field(0).performTextInput("13800000631")
        compose.onNodeWithText("获取验证码").performScrollTo().performClick()
        compose.until(10_000) { vm.login.value.captchaKey.isNotBlank() }
        field(2).performTextInput(server.auth.captchaAnswer(vm.login.value.captchaKey)!!)
        compose.until(10_000) { vm.login.value.codeSent && vm.login.value.devSmsCode.isNotBlank() }
        val code = vm.login.value.devSmsCode

        field(1).performTextClearance()
        field(1).performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        compose.until(10_000) { vm.login.value.error != null && !vm.login.value.busy }
        assertEquals("验证码错误或已过期", vm.login.value.error)
        compose.waitFor("验证码错误或已过期")
        assertFalse(vm.loggedIn.value)

        field(1).performTextClearance()
        field(1).performTextInput(code)
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        // A new account accepts the published legal documents before the sign-in completes.
        compose.until(10_000) { vm.login.value.needsLegalConsent }
        compose.waitFor("我已逐项阅读并同意以上当前生效协议")
        compose.onNodeWithText("同意并继续").performScrollTo().performClick()
        compose.waitFor("确认同意协议")
        compose.onAllNodesWithText("同意并继续").onLast().performClick()
        // The new account has no password yet: it sets its first one, and that completes the sign-in.
        compose.waitFor("设置登录密码")
        compose.onNode(hasSetTextAction() and hasText("登录密码（至少 8 位）")).performTextInput("secret-631")
        compose.onNode(hasSetTextAction() and hasText("确认登录密码")).performTextInput("secret-631")
        compose.onNodeWithText("保存并登录").performClick()
        compose.until(10_000) { signedIn }
        assertEquals("secret-631", server.auth.accounts.values.single { it.phone == "13800000631" }.password)
        // The signed-in account's profile loads with the account.
        compose.until(10_000) { vm.profile.value != null }
        val auth = vm.runtime!!.authStore

        compose.waitFor("设置")
        compose.onNodeWithText("设置").performClick()
        compose.waitFor("退出登录")
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        compose.until { !vm.loggedIn.value }
        assertFalse(auth.isLoggedIn())
        compose.waitFor("登录 / 注册")

        // The device was remembered: the same number's captcha answer signs in without a code.
        compose.onAllNodesWithText("登录 / 注册")[0].performClick()
        compose.waitFor("手机号登录")
        compose.onNodeWithText("手机号登录").performClick()
        field(0).performTextInput("13800000631")
        compose.onNodeWithText("获取验证码").performScrollTo().performClick()
        compose.until(30_000) { vm.login.value.captchaKey.isNotBlank() }
        field(2).performTextInput(server.auth.captchaAnswer(vm.login.value.captchaKey)!!)
        compose.until(30_000) { signedIn }
        assertFalse(vm.login.value.codeSent)
    }
}

/**
 * The login page's actions from the app's start: the account form's 短信验证码登录 goes back to the
 * phone page, its 获取验证码 asks for the image captcha whose answer sends the code, and a number
 * changed on the code step drops the code asked for the old one.
 */
@RunWith(RobolectricTestRunner::class)
class SmsLoginPageActionsTest : LoginScreenHarness() {
    @Test
    fun fromThePasswordFormTheCodeIsAskedAndAChangedNumberDropsIt() {
        openLogin()
        compose.onNodeWithText("账号密码登录").performClick()
        compose.waitFor("短信验证码登录")
        compose.onNodeWithText("短信验证码登录").performScrollTo().performClick()
        compose.waitFor("获取验证码")
        field(0).performTextInput("13800000632")
        compose.onNodeWithText("获取验证码").performScrollTo().performClick()
        compose.until(30_000) { vm.login.value.captchaKey.isNotBlank() }
        field(2).performTextInput(server.auth.captchaAnswer(vm.login.value.captchaKey)!!)
        compose.until(30_000) { vm.login.value.codeSent }

        field(0).performTextInput("9")
        compose.until(30_000) { !vm.login.value.codeSent && !vm.login.value.smsCaptchaRequired }
        assertFalse(vm.loggedIn.value)
    }

    @Test
    fun tappingTheSmsCaptchaImageLoadsANewOne() {
        openLogin()
        compose.onNodeWithText("手机号登录").performClick()
        field(0).performTextInput("13800000633")
        compose.onNodeWithText("获取验证码").performScrollTo().performClick()
        compose.until(30_000) { vm.login.value.captchaKey.isNotBlank() && !vm.login.value.captchaLoading }
        val first = vm.login.value.captchaKey
        compose.waitFor("看不清？点图片刷新")
        compose.onNodeWithContentDescription("图形验证码").performScrollTo().performClick()
        compose.until(30_000) { vm.login.value.captchaKey.let { it.isNotBlank() && it != first } }
    }
}
