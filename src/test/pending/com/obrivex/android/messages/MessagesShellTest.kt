package com.obrivex.android.messages

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AndroidKeyValueStore
import com.obrivex.android.runtime.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// PENDING: needs AppViewModel (the DM members listed in the w2-8x report) and MainScaffold's
// Messages tab (MessagesScreen → DirectMessagesScreen). Check labels against the screens.
@RunWith(RobolectricTestRunner::class)
class MessagesShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    private fun signIn(phone: String): String {
        val account = server.auth.accountForPhone(phone)
        val session = server.auth.issueSession(account)
        val app = ApplicationProvider.getApplicationContext<Context>()
        AndroidKeyValueStore(app.getSharedPreferences("obrivex", Context.MODE_PRIVATE))
            .putSensitiveString("auth_access_token", session.getValue("accessToken") as String)
        return account.id
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openMessages() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("同意"); compose.onNodeWithText("同意").performClick()
        waitFor("消息"); compose.onNodeWithText("消息").performClick()
    }

    @Test
    fun conversationOpensSendsAndRecalls() {
        val me = signIn("13912370001")
        val peer = server.works.works.getValue("1").authorId
        openMessages()
        waitFor("示例作者")
        compose.onNodeWithText("示例作者").performClick()
        compose.onNodeWithText("发消息", substring = true).performTextInput("你好")
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(10_000) { server.messages.messages.any { it.senderId == me && it.recipientId == peer } }
        waitFor("你好")
        compose.onNodeWithText("撤回", substring = true).performClick()
        compose.waitUntil(10_000) { server.messages.messages.first { it.senderId == me }.recalledAt.isNotEmpty() }
    }

    @Test
    fun aFailedSendIsRetried() {
        signIn("13912370002")
        openMessages()
        server.messages.refuseNextSend = true // a switch the stand-in needs for this test (not written yet)
        compose.onNodeWithText("示例作者").performClick()
        compose.onNodeWithText("发消息", substring = true).performTextInput("重试我")
        compose.onNodeWithText("发送").performClick()
        waitFor("重试")
        compose.onNodeWithText("重试").performClick()
        compose.waitUntil(10_000) { server.messages.messages.any { it.content == "重试我" } }
    }

    @Test
    fun aSocketThatNeverAuthenticatesFallsBackToPolling() {
        val me = signIn("13912370003")
        val peer = server.works.works.getValue("1").authorId
        server.messages.silentSockets = true // the socket opens but never sends AUTHENTICATED (stand-in switch to add)
        openMessages()
        compose.onNodeWithText("示例作者").performClick()
        // A message from the peer arrives only through the polling refresh.
        server.messages.send(peer, me, "轮询到了")
        waitFor("轮询到了")
    }

    @Test
    fun notificationsGroupedAndUnreadCountClears() {
        val me = signIn("13912370004")
        server.misc.notify(me, "LIKE", "有人赞了你的作品", "1")
        openMessages()
        waitFor("有人赞了你的作品")
        compose.onNodeWithText("全部已读").performClick()
        compose.waitUntil(10_000) { server.misc.unreadCount(me) == 0 }
        assertEquals(0, server.misc.unreadCount(me))
    }
}
