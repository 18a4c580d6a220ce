/*
 * Walks account deletion from the Me tab's settings to the signed-out start screen, answering each
 * check from the server's own records. The picture captcha's answer comes from the server's last
 * issued captcha, and the SMS code comes from its security codes under the delete:<id> key. The
 * steps must therefore run in order: the captcha before the code is sent, and the code before the
 * confirm. Success is checked twice: first the id in the server's deleted set, then the app's 登录 /
 * 注册 entry.
 */
package com.obrivex.android.me

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Signed in, from the app's start: Me → 设置 → 账号与安全 → 注销账号 deletes the account after the picture
 * captcha, the SMS code and the typed DELETE, and the app is signed out.
 */
@RunWith(RobolectricTestRunner::class)
class MeAccountDeletionFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        // Reading the getter once here reaches TestServer.server before the key store install and
        // before any sign-in step uses it.
        server
        FakeAndroidKeyStore.install()
    }

    // The dialog's controls are reached through their click actions (a touch at their centre
    // misses them in the scrolled dialog).
    private fun click(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun theAccountIsDeletedAndSignedOut() {
        val me = signInBeforeStart("13900000306")
        compose.startApp()
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("账号与安全").performScrollTo().performClick()
        compose.onNodeWithText("注销账号").performScrollTo().performClick()
        compose.until { compose.onAllNodesWithContentDescription("注销图形验证码").fetchSemanticsNodes().isNotEmpty() }
        // Either !! fails the test at once if no captcha was issued or its answer is unknown,
        // instead of typing a wrong value.
        field("图形验证码").performTextReplacement(server.auth.captchaAnswer(server.auth.lastCaptcha()!!)!!)
        click(compose.onNodeWithText("发送注销验证码"))
        compose.waitFor("注销验证码已发送至")
        field("注销验证码").performTextReplacement(server.profile.securityCodes.getValue("delete:$me"))
        // The dialog is expected to hold a single toggleable node, the consent box, because onNode
        // fails when more than one node matches.
        click(compose.onNode(isToggleable()))
        field("输入 DELETE").performScrollTo().performTextReplacement("DELETE")
        click(compose.onNodeWithText("确认永久注销"))
        compose.until { me in server.profile.deleted }
        compose.waitFor("登录 / 注册")
    }
}
