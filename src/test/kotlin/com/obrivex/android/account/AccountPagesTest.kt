package com.obrivex.android.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.until
import com.obrivex.android.waitFor
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Identity

/** A signed-in guest's Me tab is its guest page: it exports its data into the file the system saver hands back. */
@RunWith(RobolectricTestRunner::class)
class GuestAccountPanelTest : LoginScreenHarness() {
    @Test
    fun guestExportsItsDataToTheChosenFile() {
        signInAsGuest()
        val guestId = vm.runtime!!.authStore.currentAuth()!!.userId
        compose.waitFor("隐私与账号管理")
        compose.onNodeWithText("隐私与账号管理").performScrollTo().performClick()
        compose.waitFor("个人数据与账号注销")
        compose.onNodeWithText("个人数据与账号注销").performScrollTo().performClick()
        compose.onNodeWithText("导出我的资料").performScrollTo().performClick()
        // The system's file saver answers with the place chosen; the panel writes the export there.
        compose.until(15_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val saver = shadowOf(activity).nextStartedActivityForResult
        val target = Uri.parse("content://test.documents/guest-export.json")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(target, written)
        shadowOf(activity).receiveResult(saver.intent, Activity.RESULT_OK, Intent().setData(target))
        compose.until(15_000) { written.size() > 0 && !compose.onAllNodesWithText("正在处理", substring = true).fetchSemanticsNodes().any() }
        val export = written.toString(Charsets.UTF_8.name())
        assertTrue(export, export.contains(guestId) && export.contains("exportedAt"))
    }
}

/** Me → 设置 → 账号与安全 → 实名绑定账号: a guest bound to the same identity is revoked after the security code. */
@RunWith(RobolectricTestRunner::class)
class IdentityBindingsPageTest : LoginScreenHarness() {
    @Test
    fun aGuestBoundToTheSameIdentityIsRevokedAfterTheSecurityCode() {
        val number = identityNumber("19900101")
        val guest = server.auth.newAccount("", "GUEST").also { it.displayName = "闲置游客" }
        server.account.identities[guest.id] = Identity("张三", number, 36)
        val userId = signInBeforeStart("13800007901")
        server.account.identities[userId] = Identity("张三", number, 36)
        start()
        tab("我的").performClick()
        compose.until { vm.loggedIn.value && vm.profile.value != null }
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("账号与安全").performScrollTo().performClick()
        compose.onNodeWithText("实名绑定账号").performScrollTo().performClick()
        compose.waitFor("闲置游客")
        compose.waitFor("当前账号")
        compose.onNodeWithText("解除").performClick()
        compose.waitFor("本地测试验证码")
        compose.onNode(hasSetTextAction()).performTextInput(server.account.securityChallenges.values.single().second)
        compose.onNodeWithText("提交验证").performClick()
        compose.waitFor("安全验证已通过")
        compose.onNodeWithText("解除绑定").performClick()
        compose.until(15_000) { compose.onAllNodesWithText("闲置游客", substring = true).fetchSemanticsNodes().isEmpty() }
        assertFalse(server.account.identities.containsKey(guest.id))
    }
}
