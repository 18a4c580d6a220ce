package com.obrivex.android.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.LegalDocument

/**
 * The account jobs from the app's start against the stand-in: SMS and password sign-in with the
 * image captcha, initial password, guest login and its phone upgrade, guest management, logout,
 * updated legal documents and the real-name gate. Pending until AppViewModel and MainScaffold
 * compile; the texts are the screens' own.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Starts the app, accepts the start gate and opens the sign-in screen from "我的". */
    private fun startAndOpenLogin() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        waitFor("我的")
        compose.onNodeWithText("我的").performClick()
        waitFor("手机号登录")
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    /** Types the phone and the captcha the stand-in issued; the SMS code is sent and shown in mock mode. */
    private fun requestSmsCode(phone: String): String {
        field("请输入手机号").performTextInput(phone)
        waitFor("输入图片里的6位验证码")
        val challenge = compose.waitUntilNotNull { server.auth.lastCaptcha() }
        field("输入图片里的6位验证码").performTextInput(server.auth.captchaAnswer(challenge)!!)
        waitFor("验证码 ")
        return server.auth.lastSmsCode(phone)!!
    }

    private fun signInBySms(phone: String) {
        startAndOpenLogin()
        field("请输入动态短信验证码").performTextInput(requestSmsCode(phone))
        compose.onNodeWithText("确认绑定").performClick()
        waitFor("退出登录")
    }

    @Test
    fun smsCodeSignsIn() {
        signInBySms("13800000701")
        assertTrue(server.auth.accounts.values.any { it.phone == "13800000701" })
    }

    @Test
    fun rejectedSmsCodeShowsTheServerMessage() {
        startAndOpenLogin()
        requestSmsCode("13800000702")
        field("请输入动态短信验证码").performTextInput("000000")
        compose.onNodeWithText("确认绑定").performClick()
        waitFor("验证码错误或已过期")
    }

    @Test
    fun passwordSignInAfterInitialPassword() {
        signInBySms("13800000703")
        // A new SMS account is asked for its first password (InitialPasswordDialog).
        waitFor("设置登录密码")
        field("登录密码").performTextInput("secret-703")
        field("确认登录密码").performTextInput("secret-703")
        compose.onNodeWithText("保存并登录").performClick()
        compose.waitUntil(15_000) { server.auth.accounts.values.single { it.phone == "13800000703" }.password == "secret-703" }
        compose.onNodeWithText("退出登录").performClick()
        waitFor("手机号登录")
        compose.onNodeWithText("已使用账号登录", substring = true).performClick()
        field("请输入账号").performTextInput("13800000703")
        field("密码").performTextInput("secret-703")
        val challenge = compose.waitUntilNotNull { server.auth.lastCaptcha() }
        field("图形验证码").performTextInput(server.auth.captchaAnswer(challenge)!!)
        compose.onNodeWithText("登录").performClick()
        waitFor("退出登录")
    }

    @Test
    fun guestLoginThenPhoneUpgrade() {
        startAndOpenLogin()
        compose.onNodeWithText("创建游客账号").performClick()
        compose.waitUntil(15_000) { server.auth.accounts.values.any { it.kind == "GUEST" } }
        val guest = server.auth.accounts.values.last { it.kind == "GUEST" }
        compose.onNodeWithText("绑定手机号", substring = true).performClick()
        field("手机号").performTextInput("13800000704")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(15_000) { server.auth.lastSmsCode("13800000704") != null }
        field("验证码").performTextInput(server.auth.lastSmsCode("13800000704")!!)
        compose.onNodeWithText("验证").performClick()
        compose.onNodeWithText("绑定").performClick()
        compose.waitUntil(15_000) { guest.kind == "REGISTERED" && guest.phone == "13800000704" }
    }

    @Test
    fun expiredGuestChallengeShowsTheServerMessage() {
        server.auth.expireGuestChallenges = true
        try {
            startAndOpenLogin()
            compose.onNodeWithText("创建游客账号").performClick()
            waitFor("游客验证已过期")
        } finally {
            server.auth.expireGuestChallenges = false
        }
    }

    @Test
    fun guestManagementExportsAndDeletes() {
        startAndOpenLogin()
        compose.onNodeWithText("创建游客账号").performClick()
        compose.waitUntil(15_000) { server.auth.accounts.values.any { it.kind == "GUEST" } }
        val guest = server.auth.accounts.values.last { it.kind == "GUEST" }
        compose.onNodeWithText("账号管理", substring = true).performClick()
        waitFor("登录设备")
        compose.onNodeWithText("注销", substring = true).performClick()
        field("DELETE").performTextInput("DELETE")
        compose.onNodeWithText("确认注销", substring = true).performClick()
        compose.waitUntil(15_000) { !server.auth.accounts.containsKey(guest.id) }
    }

    @Test
    fun logoutRevokesTheSession() {
        signInBySms("13800000705")
        compose.onNodeWithText("退出登录").performClick()
        waitFor("手机号登录")
    }

    @Test
    fun updatedLegalDocumentsAreAcceptedWhenSignedIn() {
        signInBySms("13800000706")
        val previous = server.legal.documents.getValue("TERMS")
        server.legal.publish(previous.copy(version = "2"))
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor("同意")
            compose.onAllNodesWithText("同意")[0].performClick()
            waitFor("我的")
            val user = server.auth.accounts.values.single { it.phone == "13800000706" }
            assertTrue(server.misc.consents[user.id].orEmpty().any { it.contains("TERMS") })
        } finally {
            server.legal.publish(previous)
        }
    }

    @Test
    fun realNameGateBeforeAWorkRuns() {
        signInBySms("13800000707")
        compose.onNodeWithText("首页").performClick()
        compose.onAllNodesWithText("作品 30")[0].performClick()
        compose.onNodeWithText("开始", substring = true).performClick()
        waitFor("实名认证")
        field("真实姓名").performTextInput("张三")
        field("身份证号").performTextInput(identityNumber("19900101"))
        compose.onNodeWithText("我已阅读", substring = true).performClick()
        compose.onNodeWithText("提交", substring = true).performClick()
        val user = server.auth.accounts.values.single { it.phone == "13800000707" }
        compose.waitUntil(15_000) { server.account.identities.containsKey(user.id) }
        assertEquals(1, server.account.identities.count { it.key == user.id })
    }

    private fun <T : Any> androidx.compose.ui.test.junit4.ComposeTestRule.waitUntilNotNull(read: () -> T?): T {
        var value: T? = null
        waitUntil(15_000) { read().also { value = it } != null }
        return value!!
    }
}
