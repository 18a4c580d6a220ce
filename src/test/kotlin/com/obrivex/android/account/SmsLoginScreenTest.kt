package com.obrivex.android.account

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.LoginScreen
import com.obrivex.android.ui.ObriVexTheme
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * SMS sign-in through LoginScreen with the app's own AppViewModel, after the startup gate, against
 * the stand-in: the phone asks for the image captcha, its answer sends the code, the code signs in
 * once the new account accepts the published legal documents; a code the server rejects keeps the
 * account signed out with the server's message.
 */
@RunWith(RobolectricTestRunner::class)
class SmsLoginScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server
    private var signedIn = false

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /** The login screen on the app's activity, at the captcha of [phone]'s SMS request. */
    private fun openCaptchaFor(phone: String): AppViewModel {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        compose.until(30_000) { vm.ready.value }
        activity.setContent { ObriVexTheme { LoginScreen(vm, onDismiss = {}, onSuccess = { signedIn = true }) } }
        compose.onNodeWithText("手机号登录").performClick()
        field(0).performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        compose.until(10_000) { vm.login.value.captchaKey.isNotBlank() }
        val answer = server.auth.captchaAnswer(vm.login.value.captchaKey)!!
        field(2).performTextInput(answer)
        compose.until(10_000) { vm.login.value.codeSent }
        return vm
    }

    @Test
    fun smsCodeSignsIn() {
        val vm = openCaptchaFor("13800000631")
        // The stand-in's development code fills the code field.
        compose.until(5_000) { vm.login.value.devSmsCode.isNotBlank() }
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        // A new account accepts the published legal documents before the sign-in completes.
        compose.until(10_000) { vm.login.value.needsLegalConsent }
        compose.waitFor("我已逐项阅读并同意以上当前生效协议")
        compose.onNodeWithText("同意并继续").performScrollTo().performClick()
        compose.waitFor("确认同意协议")
        compose.onAllNodesWithText("同意并继续").onLast().performClick()
        compose.until(10_000) { signedIn }
        assertTrue(vm.loggedIn.value)
    }

    @Test
    fun rejectedSmsCodeShowsTheServerMessage() {
        val vm = openCaptchaFor("13800000632")
        compose.until(5_000) { vm.login.value.devSmsCode.isNotBlank() }
        val wrong = if (vm.login.value.devSmsCode == "000000") "111111" else "000000"
        field(1).performTextClearance()
        field(1).performTextInput(wrong)
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        compose.until(10_000) { vm.login.value.error != null }
        assertEquals("验证码错误或已过期", vm.login.value.error)
        assertFalse(signedIn)
    }
}
