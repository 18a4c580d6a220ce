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
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.GuestPhoneDialog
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
 * Guest and password sign-in through LoginScreen with the app's own AppViewModel, after the
 * startup gate, against the stand-in. The app keeps one runtime (and its sign-in) per process, and
 * each test class gets its own JVM, so each sign-in has its own class.
 */
abstract class LoginScreenHarness {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val server = TestServer.server
    protected var signedIn = false

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    protected fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    protected lateinit var activity: MainActivity

    protected fun openLogin(): AppViewModel {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        compose.until(30_000) { vm.ready.value }
        activity.setContent { ObriVexTheme { LoginScreen(vm, onDismiss = {}, onSuccess = { signedIn = true }) } }
        return vm
    }

    /** Accepts the published legal documents when the new account is asked for them. */
    protected fun acceptLegalIfAsked() {
        if (signedIn) return
        compose.onNodeWithText("同意并继续").performScrollTo().performClick()
        compose.waitFor("确认同意协议")
        compose.onAllNodesWithText("同意并继续")[1].performClick()
        compose.until(10_000) { signedIn }
    }

    /** Signs in as a new guest with the login screen's guest button. */
    protected fun signInAsGuest(): AppViewModel {
        val vm = openLogin()
        compose.until(10_000) { vm.login.value.guestAvailable }
        compose.onNodeWithText("游客登录").performClick()
        compose.until(15_000) { signedIn || vm.login.value.needsLegalConsent }
        acceptLegalIfAsked()
        return vm
    }
}

@RunWith(RobolectricTestRunner::class)
class GuestLoginScreenTest : LoginScreenHarness() {
    @Test
    fun guestButtonCreatesAGuestAndSignsIn() {
        val guests = server.auth.accounts.values.count { it.kind == "GUEST" }
        val vm = signInAsGuest()
        assertTrue(vm.loggedIn.value)
        assertTrue(vm.isGuestAccount())
        assertEquals(guests + 1, server.auth.accounts.values.count { it.kind == "GUEST" })
    }

}

@RunWith(RobolectricTestRunner::class)
class PasswordLoginScreenTest : LoginScreenHarness() {
    @Test
    fun passwordSignsInAndAWrongOneShowsTheServerMessage() {
        server.auth.newAccount("13800000641", "REGISTERED").password = "secret641"
        val vm = openLogin()
        compose.onNodeWithText("账号密码登录").performClick()
        compose.until(10_000) { vm.login.value.captchaKey.isNotBlank() && !vm.login.value.captchaLoading }
        field(0).performTextInput("13800000641")
        field(1).performTextInput("wrong641")
        field(2).performTextInput(server.auth.captchaAnswer(vm.login.value.captchaKey)!!)
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        compose.until(10_000) { vm.login.value.error != null && !vm.login.value.busy }
        assertEquals("账号或密码错误", vm.login.value.error)
        assertFalse(signedIn)
        // A failure loads a new captcha and keeps the typed account; the right password signs in.
        compose.until(10_000) { vm.login.value.captchaKey.isNotBlank() && !vm.login.value.captchaLoading }
        field(1).performTextClearance()
        field(1).performTextInput("secret641")
        field(2).performTextInput(server.auth.captchaAnswer(vm.login.value.captchaKey)!!)
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        compose.until(15_000) { signedIn || vm.login.value.needsLegalConsent }
        acceptLegalIfAsked()
        assertTrue(vm.loggedIn.value)
    }
}

@RunWith(RobolectricTestRunner::class)
class GuestPhoneDialogTest : LoginScreenHarness() {
    @Test
    fun guestBindsAnUnusedPhoneAndKeepsItsAccount() {
        val vm = signInAsGuest()
        val guestId = vm.runtime!!.authStore.currentAuth()!!.userId
        var session: PlatformAuthInfo? = null
        activity.setContent { ObriVexTheme { GuestPhoneDialog(vm, onClose = {}, onLogin = { session = it }) } }
        compose.waitFor("验证手机号，解锁互动与账号功能")
        field(0).performTextInput("13800000651")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitFor("本地测试验证码")
        field(1).performTextInput(server.auth.lastSmsCode("13800000651")!!)
        compose.onAllNodesWithText("登录 / 注册").onLast().performScrollTo().performClick()
        compose.waitFor("手机号验证通过")
        compose.onNodeWithText("绑定并保留进度").performScrollTo().performClick()
        compose.until(10_000) { session != null }
        val account = server.auth.accounts.getValue(guestId)
        assertEquals("REGISTERED" to "13800000651", account.kind to account.phone)
        assertEquals(guestId, session!!.userId)
    }
}
