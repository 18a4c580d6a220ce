package com.obrivex.android.account

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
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
import org.robolectric.android.controller.ActivityController

/**
 * Sign-in from the app's start against the stand-in: MainActivity, the startup gate, then the Me
 * tab's 登录 / 注册, which opens the shell's LoginScreen over the app's own AppViewModel. The app
 * keeps one runtime (and its sign-in) per process, and each test class gets its own JVM, so each
 * sign-in has its own class.
 */
abstract class LoginScreenHarness {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val server = TestServer.server
    protected lateinit var controller: ActivityController<MainActivity>
    protected lateinit var activity: MainActivity
    protected lateinit var vm: AppViewModel

    /** The login completed (the shell closes the login screen on it) and the app is signed in. */
    protected val signedIn: Boolean get() = vm.login.value.success && vm.loggedIn.value

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    protected fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /** An item of the shell's bottom bar. */
    protected fun tab(label: String) = compose.onNode(tabMatcher(label))
    private fun tabMatcher(label: String) = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(label)

    /** Starts the app, accepts the startup gate and waits for the app's view model and the shell. */
    protected fun start(): AppViewModel {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        compose.waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        vm = ViewModelProvider(activity)[AppViewModel::class.java]
        compose.until(30_000) { vm.ready.value && compose.onAllNodes(tabMatcher("我的")).fetchSemanticsNodes().isNotEmpty() }
        return vm
    }

    /** From the app's start, the Me tab's 登录 / 注册 opens the login screen. */
    protected fun openLogin(): AppViewModel {
        start()
        tab("我的").performClick()
        compose.waitFor("登录 / 注册")
        compose.onAllNodesWithText("登录 / 注册")[0].performClick()
        compose.waitFor("手机号登录")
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

    /** From the signed-in guest's Me page, the upgrade dialog verifies [phone] with the code the stand-in sent. */
    protected fun verifyUnusedPhone(phone: String) {
        compose.waitFor("立即登录")
        compose.onNodeWithText("立即登录").performScrollTo().performClick()
        compose.waitFor("验证手机号，解锁互动与账号功能")
        field(0).performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitFor("本地测试验证码")
        field(1).performTextInput(server.auth.lastSmsCode(phone)!!)
        compose.onAllNodesWithText("登录 / 注册").onLast().performScrollTo().performClick()
        compose.waitFor("手机号验证通过")
    }

    /** Signs in as a new guest with the login screen's guest button. */
    protected fun signInAsGuest(): AppViewModel {
        openLogin()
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
    fun anExpiredChallengeKeepsTheGuestOutThenTheGuestButtonSignsIn() {
        val guests = server.auth.accounts.values.count { it.kind == "GUEST" }
        openLogin()
        compose.until(10_000) { vm.login.value.guestAvailable }
        // The stand-in refuses every challenge as expired: after the one retry the server's message stays.
        server.auth.expireGuestChallenges = true
        compose.onNodeWithText("游客登录").performClick()
        compose.until(15_000) { vm.login.value.error != null && !vm.login.value.busy }
        assertEquals("游客验证已过期", vm.login.value.error)
        assertFalse(vm.loggedIn.value)
        server.auth.expireGuestChallenges = false
        compose.onNodeWithText("游客登录").performClick()
        compose.until(15_000) { signedIn || vm.login.value.needsLegalConsent }
        acceptLegalIfAsked()
        assertTrue(vm.isGuestAccount())
        assertEquals(guests + 1, server.auth.accounts.values.count { it.kind == "GUEST" })
    }
}

@RunWith(RobolectricTestRunner::class)
class PasswordLoginScreenTest : LoginScreenHarness() {
    @Test
    fun passwordSignsInAndAWrongOneShowsTheServerMessage() {
        server.auth.newAccount("13800000641", "REGISTERED").password = "secret641"
        openLogin()
        compose.onNodeWithText("账号密码登录").performClick()
        compose.until(10_000) { vm.login.value.captchaKey.isNotBlank() && !vm.login.value.captchaLoading }
        field(0).performTextInput("13800000641")
        field(1).performTextInput("wrong641")
        field(2).performTextInput(server.auth.captchaAnswer(vm.login.value.captchaKey)!!)
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        compose.until(10_000) { vm.login.value.error != null && !vm.login.value.busy }
        assertEquals("账号或密码错误", vm.login.value.error)
        // The password panel says so.
        compose.waitFor("账号或密码错误")
        assertFalse(signedIn)
        // A failure loads a new captcha and keeps the typed account; the right password signs in.
        compose.until(10_000) { vm.login.value.captchaKey.isNotBlank() && !vm.login.value.captchaLoading }
        field(1).performTextClearance()
        field(1).performTextInput("secret641")
        field(2).performTextInput(server.auth.captchaAnswer(vm.login.value.captchaKey)!!)
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        compose.until(15_000) { signedIn || vm.login.value.needsLegalConsent }
        acceptLegalIfAsked()
        // The shell closes the login screen; the Me tab shows the account.
        compose.waitFor("设置")
    }
}

/** Messages tapped signed out opens the login; signed in with the password, the shell goes on to Messages (TabNavigationAction). */
@RunWith(RobolectricTestRunner::class)
class MessagesAfterLoginTest : LoginScreenHarness() {
    @Test
    fun theLoginMessagesAskedForLeadsToMessagesOnceSignedIn() {
        server.auth.newAccount("13800000642", "REGISTERED").password = "secret642"
        start()
        tab("消息").performClick()
        compose.waitFor("账号密码登录")
        tab("推荐").assertIsSelected()
        compose.onNodeWithText("账号密码登录").performClick()
        compose.until(10_000) { vm.login.value.captchaKey.isNotBlank() && !vm.login.value.captchaLoading }
        field(0).performTextInput("13800000642")
        field(1).performTextInput("secret642")
        field(2).performTextInput(server.auth.captchaAnswer(vm.login.value.captchaKey)!!)
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()
        compose.until(15_000) { signedIn || vm.login.value.needsLegalConsent }
        acceptLegalIfAsked()
        compose.until(15_000) { tab("消息").fetchSemanticsNode().config.getOrNull(SemanticsProperties.Selected) == true }
    }
}

@RunWith(RobolectricTestRunner::class)
class GuestPhoneDialogTest : LoginScreenHarness() {
    @Test
    fun guestBindsAnUnusedPhoneFromItsMePageAndKeepsItsAccount() {
        signInAsGuest()
        val guestId = vm.runtime!!.authStore.currentAuth()!!.userId
        // The Me tab shows the guest's page; its sign-in button asks for the upgrade dialog.
        compose.waitFor("立即登录")
        compose.onNodeWithText("立即登录").performScrollTo().performClick()
        compose.waitFor("验证手机号，解锁互动与账号功能")
        field(0).performTextInput("13800000651")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitFor("本地测试验证码")
        // A wrong code is refused by the stand-in and the card says so.
        val sent = server.auth.lastSmsCode("13800000651")!!
        field(1).performTextInput(if (sent == "000000") "111111" else "000000")
        compose.onAllNodesWithText("登录 / 注册").onLast().performScrollTo().performClick()
        compose.waitFor("验证码错误或已过期")
        field(1).performTextClearance()
        field(1).performTextInput(sent)
        compose.onAllNodesWithText("登录 / 注册").onLast().performScrollTo().performClick()
        compose.waitFor("手机号验证通过")
        compose.onNodeWithText("绑定并保留进度").performScrollTo().performClick()
        compose.until(15_000) { !vm.isGuestAccount() }
        val account = server.auth.accounts.getValue(guestId)
        assertEquals("REGISTERED" to "13800000651", account.kind to account.phone)
        assertEquals(guestId, vm.runtime!!.authStore.currentAuth()!!.userId)
        // Closed, the Me tab shows the registered account's page.
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.waitFor("设置")
    }
}

/** From the guest's upgrade dialog: a verified number, then 取消本次验证 cancels the operation at the stand-in and the form comes back. */
@RunWith(RobolectricTestRunner::class)
class GuestPhoneCancelTest : LoginScreenHarness() {
    @Test
    fun aVerifiedNumberIsCancelledAndTheFormComesBack() {
        signInAsGuest()
        val guestId = vm.runtime!!.authStore.currentAuth()!!.userId
        verifyUnusedPhone("13800000652")
        compose.onNodeWithText("取消本次验证").performScrollTo().performClick()
        compose.waitFor("验证手机号，解锁互动与账号功能")
        compose.until { server.account.phoneOperations.values.single { it.guestId == guestId }.state == "CANCELLED" }
        assertTrue(vm.isGuestAccount())
    }
}

/**
 * An operation that expired at the stand-in while the dialog showed it: the bind is refused, the
 * result stays uncertain, and 查询操作结果 reads the operation's status from the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GuestPhoneStatusTest : LoginScreenHarness() {
    @Test
    fun aRefusedBindIsQueriedAndShowsTheExpiredOperation() {
        signInAsGuest()
        val guestId = vm.runtime!!.authStore.currentAuth()!!.userId
        verifyUnusedPhone("13800000653")
        server.account.phoneOperations.values.single { it.guestId == guestId }.state = "EXPIRED"
        compose.onNodeWithText("绑定并保留进度").performScrollTo().performClick()
        compose.waitFor("查询操作结果")
        compose.onNodeWithText("查询操作结果").performScrollTo().performClick()
        compose.waitFor("本次手机号验证已过期")
        compose.onNodeWithText("重新验证手机号").performScrollTo().performClick()
        compose.waitFor("验证手机号，解锁互动与账号功能")
        assertTrue(vm.isGuestAccount())
    }
}

/**
 * A number that already has an account: the switch stays off until the acknowledgement is ticked,
 * then 确认切换账号 (GuestPhoneDialogAction9) signs in to that account and the guest stays as it was.
 */
@RunWith(RobolectricTestRunner::class)
class GuestPhoneSwitchTest : LoginScreenHarness() {
    @Test
    fun aNumberWithAnAccountSwitchesToItOnceAcknowledged() {
        val existing = server.auth.newAccount("13800000654", "REGISTERED")
        signInAsGuest()
        val guestId = vm.runtime!!.authStore.currentAuth()!!.userId
        compose.waitFor("立即登录")
        compose.onNodeWithText("立即登录").performScrollTo().performClick()
        compose.waitFor("验证手机号，解锁互动与账号功能")
        field(0).performTextInput("13800000654")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitFor("本地测试验证码")
        field(1).performTextInput(server.auth.lastSmsCode("13800000654")!!)
        compose.onAllNodesWithText("登录 / 注册").onLast().performScrollTo().performClick()
        compose.waitFor("该手机号已有账号")
        compose.onNodeWithText("确认切换账号").performScrollTo().assertIsNotEnabled()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("确认切换账号").performScrollTo().performClick()
        compose.until(15_000) { vm.runtime!!.authStore.currentAuth()?.userId == existing.id }
        assertEquals("SWITCHED", server.account.phoneOperations.values.single { it.guestId == guestId }.state)
        assertEquals("GUEST", server.auth.accounts.getValue(guestId).kind)
    }
}

@RunWith(RobolectricTestRunner::class)
class GuestRecoveryTest : LoginScreenHarness() {
    private val guests get() = server.auth.accounts.values.count { it.kind == "GUEST" }

    private fun logOutFromTheGuestPage() {
        compose.waitFor("隐私与账号管理")
        compose.onNodeWithText("隐私与账号管理").performScrollTo().performClick()
        compose.waitFor("当前登录")
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        compose.until { !vm.loggedIn.value }
        compose.waitFor("登录 / 注册")
        compose.onAllNodesWithText("登录 / 注册")[0].performClick()
        compose.waitFor("手机号登录")
        compose.until(10_000) { vm.login.value.guestAvailable }
    }

    @Test
    fun aSignedOutGuestComesBackToItsAccountAndOnceForgottenANewOneIsCreated() {
        signInAsGuest()
        val guestId = vm.runtime!!.authStore.currentAuth()!!.userId
        logOutFromTheGuestPage()
        // The device's recovery record signs the same guest in again.
        compose.onNodeWithText("游客登录").performClick()
        compose.until(15_000) { signedIn || vm.login.value.needsLegalConsent }
        acceptLegalIfAsked()
        assertEquals(guestId, vm.runtime!!.authStore.currentAuth()!!.userId)
        logOutFromTheGuestPage()
        // The server no longer knows the record: the guest button says so, creates no one and
        // offers 重试恢复; once the server knows the record again, the retry brings the guest back.
        val records = HashMap(server.auth.guestRecoveries)
        server.auth.guestRecoveries.clear()
        val before = guests
        compose.onNodeWithText("游客登录").performClick()
        compose.until(15_000) { vm.login.value.guestRecoveryFailed && !vm.login.value.busy }
        assertEquals("本机游客记录已失效，无法恢复原账号", vm.login.value.error)
        assertEquals(before, guests)
        compose.waitFor("重试恢复")
        server.auth.guestRecoveries.putAll(records)
        compose.onNodeWithText("重试恢复").performClick()
        compose.until(15_000) { signedIn || vm.login.value.needsLegalConsent }
        acceptLegalIfAsked()
        assertEquals(guestId, vm.runtime!!.authStore.currentAuth()!!.userId)
        logOutFromTheGuestPage()
        // A retry the server refuses again offers to forget the device's guest; forgotten, the
        // guest button then creates a new one.
        server.auth.guestRecoveries.clear()
        compose.onNodeWithText("游客登录").performClick()
        compose.waitFor("重试恢复")
        compose.onNodeWithText("重试恢复").performClick()
        compose.waitFor("忘记游客账号")
        compose.onNodeWithText("忘记游客账号").performClick()
        compose.onNodeWithText("确认忘记").performClick()
        assertFalse(vm.runtime!!.authStore.hasGuestRecoveryRecord())
        compose.until(10_000) { vm.login.value.guestAvailable && !vm.login.value.busy }
        compose.onNodeWithText("游客登录").performClick()
        compose.until(15_000) { signedIn || vm.login.value.needsLegalConsent }
        acceptLegalIfAsked()
        assertTrue(vm.isGuestAccount() && vm.runtime!!.authStore.currentAuth()!!.userId != guestId)
        assertEquals(before + 1, guests)
    }
}

/** The create-guest panel with a name and password typed in still signs a new guest in, as its button did before. */
@RunWith(RobolectricTestRunner::class)
class GuestCreatePanelTest : LoginScreenHarness() {
    @Test
    fun aTypedNameOnTheCreateGuestPanelStillSignsAGuestIn() {
        openLogin()
        compose.until(10_000) { vm.login.value.guestAvailable }
        compose.onNodeWithText("创建游客账号").performClick()
        compose.until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
        field(0).performTextInput("player661")
        field(1).performTextInput("661661")
        compose.onNode(hasText("登录") and hasClickAction()).performScrollTo().performClick()
        compose.until(15_000) { signedIn || vm.login.value.needsLegalConsent }
        acceptLegalIfAsked()
        assertTrue(vm.isGuestAccount())
    }
}
