package com.obrivex.android.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import com.obrivex.android.runtime.AndroidRuntime
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.GuestAccountPanel
import com.obrivex.android.ui.IdentityBindingsPage
import com.obrivex.android.ui.ObriVexTheme
import com.obrivex.android.until
import com.obrivex.android.waitFor
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Identity

/** Account pages with the app's own runtime and AppViewModel against the stand-in (one sign-in per class). */
abstract class AccountPageHarness : LoginScreenHarness() {
    protected lateinit var host: ComponentActivity

    protected fun runtime(): AppRuntime = runBlocking { AndroidRuntime.get(host.applicationContext) }

    /** The signed-in app's view model, once ready, hosting [page]. */
    protected fun show(signIn: suspend (AppRuntime) -> Unit, page: @androidx.compose.runtime.Composable (AppViewModel) -> Unit): AppViewModel {
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        runBlocking { signIn(runtime()) }
        val vm = ViewModelProvider(host)[AppViewModel::class.java]
        compose.until(15_000) { vm.ready.value && vm.loggedIn.value }
        host.setContent { ObriVexTheme { page(vm) } }
        return vm
    }
}

@RunWith(RobolectricTestRunner::class)
class GuestAccountPanelTest : AccountPageHarness() {
    @Test
    fun guestExportsItsDataToTheChosenFile() {
        show({ rt ->
            val (challenge, _) = rt.api.guestChallenge()
            rt.authStore.save(rt.api.loginGuest(challenge, true, rt.api.guestLegalVersions()), freshLogin = true)
        }) { GuestAccountPanel(it) }
        val guestId = runtime().authStore.currentAuth()!!.userId
        compose.waitFor("隐私与账号管理")
        compose.onNodeWithText("隐私与账号管理").performScrollTo().performClick()
        compose.waitFor("个人数据与账号注销")
        compose.onNodeWithText("个人数据与账号注销").performScrollTo().performClick()
        compose.onNodeWithText("导出我的资料").performScrollTo().performClick()
        // The system's file saver answers with the place chosen; the panel writes the export there.
        compose.until(15_000) { shadowOf(host).peekNextStartedActivityForResult() != null }
        val saver = shadowOf(host).nextStartedActivityForResult
        val target = Uri.parse("content://test.documents/guest-export.json")
        val written = ByteArrayOutputStream()
        shadowOf(host.contentResolver).registerOutputStream(target, written)
        shadowOf(host).receiveResult(saver.intent, Activity.RESULT_OK, Intent().setData(target))
        compose.until(15_000) { written.size() > 0 && !compose.onAllNodesWithText("正在处理", substring = true).fetchSemanticsNodes().any() }
        val export = written.toString(Charsets.UTF_8.name())
        assertTrue(export, export.contains(guestId) && export.contains("exportedAt"))
    }
}

@RunWith(RobolectricTestRunner::class)
class IdentityBindingsPageTest : AccountPageHarness() {
    @Test
    fun aGuestBoundToTheSameIdentityIsRevokedAfterTheSecurityCode() {
        val number = identityNumber("19900101")
        val guest = server.auth.newAccount("", "GUEST").also { it.displayName = "闲置游客" }
        server.account.identities[guest.id] = Identity("张三", number, 36)
        show({ rt ->
            val (challengeId, _) = rt.api.loginCaptcha(forSms = true)
            val code = rt.api.sendPhoneCode("13800007901", challengeId, server.auth.captchaAnswer(challengeId)!!)
            val auth = rt.api.verifyPhoneLogin("13800007901", code)
            server.account.identities[auth.userId] = Identity("张三", number, 36)
            rt.authStore.save(auth, freshLogin = true)
        }) { IdentityBindingsPage(it) }
        compose.waitFor("闲置游客")
        compose.waitFor("当前账号")
        compose.onNodeWithText("解除").performClick()
        compose.onNodeWithText("发送验证").performClick()
        compose.waitFor("开发环境验证码")
        compose.onNode(hasSetTextAction()).performTextInput(server.account.securityChallenges.values.single().second)
        compose.onNodeWithText("确认解除").performClick()
        compose.until(15_000) { compose.onAllNodesWithText("闲置游客", substring = true).fetchSemanticsNodes().isEmpty() }
        assertFalse(server.account.identities.containsKey(guest.id))
    }
}
