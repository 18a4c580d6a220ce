/*
 * Signs in, walks Me → 设置 → 账号与安全 to 设置登录密码, and sets a password through the picture captcha and
 * the SMS code. The captcha answer and the sent code are both read from the server. A code that is
 * guaranteed to be wrong is submitted first, and the password must stay null. The real code then
 * sets it to abc12345, and the form's confirm button must disappear.
 */
package com.obrivex.android.me

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Signed in, from the app's start: Me → 设置 → 账号与安全 sets the login password after the picture
 * captcha and the SMS code; a wrong code is refused first.
 */
@RunWith(RobolectricTestRunner::class)
class MePasswordFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    /**
     * Matches the editable node that carries the label text; it throws if none or several match.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun thePasswordIsSetWithTheSmsCode() {
        val me = signInBeforeStart("13900000103")
        compose.startApp()
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("账号与安全").performScrollTo().performClick()
        compose.waitFor("设置登录密码")
        compose.onNodeWithText("设置登录密码").performScrollTo().performClick()
        // The captcha image appearing, found by its content description, shows that a captcha has
        // been issued.
        compose.until { compose.onAllNodesWithContentDescription("密码图形验证码").fetchSemanticsNodes().isNotEmpty() }
        // Both !! fail the test at once if no captcha exists or it has no answer.
        field("图形验证码").performTextReplacement(server.auth.captchaAnswer(server.auth.lastCaptcha()!!)!!)
        compose.onNodeWithText("发送短信验证码").performClick()
        compose.waitFor("验证码已发送至")
        // Keyed by password: plus my id; getValue throws if no code was sent.
        val code = server.profile.securityCodes.getValue("password:$me")
        // Always differs from the real code: 111111 when it is 000000, otherwise 000000.
        field("短信验证码").performTextReplacement(if (code == "000000") "111111" else "000000")
        field("新密码").performTextReplacement("abc12345")
        field("确认新密码").performTextReplacement("abc12345")
        compose.onNodeWithText("确认修改").performClick()
        compose.waitFor("验证码错误")
        // The refused attempt must leave the password unset.
        assertNull(server.auth.accounts.getValue(me).password)
        field("短信验证码").performTextReplacement(code)
        compose.onNodeWithText("确认修改").performClick()
        compose.until { server.auth.accounts.getValue(me).password == "abc12345" }
        // The confirm button disappearing shows the form closed after success.
        compose.until { compose.onAllNodes(hasText("确认修改")).fetchSemanticsNodes().isEmpty() }
    }
}
