/*
 * Three Robolectric tests on LoginScreenHarness, each driving a page of a signed-in app and
 * checking the result at the test server or through the activity's shadow. The export test catches
 * the file-saver intent, registers an output stream for a content URI, hands the URI back as the
 * result, and reads the JSON the panel writes. The bindings test seeds two accounts with one
 * identity before start, then passes the security step with the code read from the server's
 * securityChallenges. The help test finds the WebView in the decor view and calls its
 * EntryNavigationClient directly with requests built by hand.
 */
package com.obrivex.android.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.EntryNavigationClient
import com.obrivex.android.ui.INLINE_ASSET_HOST
import com.obrivex.android.ui.INLINE_ENTRY_URL
import com.obrivex.android.until
import com.obrivex.android.webViews
import com.obrivex.android.waitFor
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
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
        // The guest's user id is read after sign-in so the export can be checked to contain it.
        val guestId = vm.runtime!!.authStore.currentAuth()!!.userId
        compose.waitFor("隐私与账号管理")
        compose.onNodeWithText("隐私与账号管理").performScrollTo().performClick()
        compose.waitFor("个人数据与账号注销")
        compose.onNodeWithText("个人数据与账号注销").performScrollTo().performClick()
        compose.onNodeWithText("导出我的资料").performScrollTo().performClick()
        // The system's file saver answers with the place chosen; the panel writes the export there.
        compose.until(15_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The wait above only peeked, so the saver intent is still queued and is taken here.
        val saver = shadowOf(activity).nextStartedActivityForResult
        val target = Uri.parse("content://test.documents/guest-export.json")
        val written = ByteArrayOutputStream()
        // Registered before the result arrives, so the content resolver hands the panel this
        // stream when it opens the target URI.
        shadowOf(activity.contentResolver).registerOutputStream(target, written)
        // RESULT_OK with the chosen URI as data is the answer a file saver gives.
        shadowOf(activity).receiveResult(saver.intent, Activity.RESULT_OK, Intent().setData(target))
        // Waits for written bytes and for the "正在处理" progress text to be gone, so the export is
        // read only after the panel has finished writing.
        compose.until(15_000) { written.size() > 0 && !compose.onAllNodesWithText("正在处理", substring = true).fetchSemanticsNodes().any() }
        val export = written.toString(Charsets.UTF_8.name())
        // The export text is the assertion message, so a failure prints what was written.
        assertTrue(export, export.contains(guestId) && export.contains("exportedAt"))
    }
}

/** Me → 设置 → 账号与安全 → 实名绑定账号: a guest bound to the same identity is revoked after the security code. */
@RunWith(RobolectricTestRunner::class)
class IdentityBindingsPageTest : LoginScreenHarness() {
    @Test
    fun aGuestBoundToTheSameIdentityIsRevokedAfterTheSecurityCode() {
        val number = identityNumber("19900101")
        // A GUEST account whose displayName "闲置游客" is the text the page lists and the test waits
        // for.
        val guest = server.auth.newAccount("", "GUEST").also { it.displayName = "闲置游客" }
        server.account.identities[guest.id] = Identity("张三", number, 36)
        val userId = signInBeforeStart("13800007901")
        // Set after sign-in because the user id only exists then; the shared Identity is what puts
        // the guest on this account's bindings page.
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
        // single() requires exactly one open challenge; the second value of its pair is the code
        // typed in.
        compose.onNode(hasSetTextAction()).performTextInput(server.account.securityChallenges.values.single().second)
        compose.onNodeWithText("提交验证").performClick()
        compose.waitFor("安全验证已通过")
        compose.onNodeWithText("解除绑定").performClick()
        // The guest's name disappearing from the list is awaited before the server's identities
        // are checked.
        compose.until(15_000) { compose.onAllNodesWithText("闲置游客", substring = true).fetchSemanticsNodes().isEmpty() }
        assertFalse(server.account.identities.containsKey(guest.id))
    }
}

/**
 * A signed-in guest's 帮助与反馈: the published help document is the inline asset host's entry, which
 * EntryNavigationClient serves from the asset loader; the rest of that host is blocked.
 */
@RunWith(RobolectricTestRunner::class)
class GuestHelpDocumentTest : LoginScreenHarness() {
    /**
     * A minimal main-frame GET request, enough to call shouldInterceptRequest directly without a
     * real page load.
     */
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun theHelpDocumentLoadsAsTheInlineEntry() {
        signInAsGuest()
        compose.waitFor("帮助与反馈")
        compose.onAllNodesWithText("帮助与反馈")[0].performScrollTo().performClick()
        // Allows 30 seconds for the published help document to load.
        compose.waitFor("正文来自平台发布中心", 30_000)
        compose.until { webViews(activity.window.decorView).isNotEmpty() }
        // single() fails unless the page holds exactly one WebView.
        val web = webViews(activity.window.decorView).single()
        assertEquals(INLINE_ENTRY_URL, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient as EntryNavigationClient
        // A fragment on the entry URL still gets the entry's content; the !! fails if the client
        // returns null.
        val entry = client.shouldInterceptRequest(web, get("$INLINE_ENTRY_URL#top"))!!
        assertTrue(entry.data.readBytes().decodeToString().contains("Questions and answers."))
        // Any other path on the inline asset host is answered with status 403.
        assertEquals(403, client.shouldInterceptRequest(web, get("https://$INLINE_ASSET_HOST/other.js"))!!.statusCode)
    }
}
