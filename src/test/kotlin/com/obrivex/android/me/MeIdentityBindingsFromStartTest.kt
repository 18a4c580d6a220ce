/*
 * Seeds a guest account and the signed-in user with identical identity records, then walks Me → 设置
 * → 账号与安全 → 实名绑定账号 and revokes the guest. The dialog's code is read from the server's
 * securityChallenges. A different six-digit code is submitted first to prove that a refusal leaves
 * the guest's identity in place. Only after the right code is verified does 解除绑定 remove both the
 * row and the server's entry.
 */
package com.obrivex.android.me

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.TestServer
import com.obrivex.android.account.identityNumber
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Identity

/**
 * Me → 设置 → 账号与安全 → 实名绑定账号 from the app's start: a guest bound to the same identity is
 * revoked through the dialog's steps (the code sent as it opens, a wrong code refused, the right one verified, revoke).
 */
@RunWith(RobolectricTestRunner::class)
class MeIdentityBindingsFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun aWrongCodeIsRefusedThenTheGuestIsRevoked() {
        val number = identityNumber("19880202")
        // A GUEST account with an empty phone; 旧游客 is the text the list row and the final wait
        // look for.
        val guest = server.auth.newAccount("", "GUEST").also { it.displayName = "旧游客" }
        server.account.identities[guest.id] = Identity("李四", number, 38)
        val me = signInBeforeStart("13900000231")
        // The same name, number and value as the guest's entry, so both accounts share one
        // identity.
        server.account.identities[me] = Identity("李四", number, 38)
        compose.startApp()
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料", 60_000)
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("账号与安全").performScrollTo().performClick()
        compose.onNodeWithText("实名绑定账号").performScrollTo().performClick()
        compose.waitFor("旧游客", 60_000)
        // 解除 opens the dialog and sends the code.
        compose.onNodeWithText("解除").performClick()
        compose.waitFor("本地测试验证码", 60_000)
        // single throws unless exactly one challenge's first part is this guest's binding key, so
        // a duplicate or missing challenge fails here.
        val code = server.account.securityChallenges.values.single { it.first == "b-${guest.id}" }.second
        // Always differs from the real code: 222222 when the code is 111111, otherwise 111111.
        val wrong = if (code == "111111") "222222" else "111111"
        // The dialog's only editable node is matched by its set-text action.
        compose.onNode(hasSetTextAction()).performTextReplacement(wrong)
        compose.onNodeWithText("提交验证").performClick()
        compose.waitFor("验证码错误", 60_000)
        // The refused code must not have removed anything.
        assertTrue(server.account.identities.containsKey(guest.id))
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("提交验证").performClick()
        compose.waitFor("安全验证已通过", 60_000)
        compose.onNodeWithText("解除绑定").performClick()
        // substring = true keeps the wait going while any text still contains the guest's name.
        compose.until(60_000) { compose.onAllNodesWithText("旧游客", substring = true).fetchSemanticsNodes().isEmpty() }
        assertFalse(server.account.identities.containsKey(guest.id))
    }
}
