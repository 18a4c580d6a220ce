package com.obrivex.android.messages

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.MessagesScreen
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Messages tab (MessagesScreen with the app's AppViewModel) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server
    private val peer get() = server.works.works.getValue("1").authorId

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    private fun peerWrites(me: String, text: String) = runBlocking {
        server.messages.send(null, server.messages.conversationWith(peer, me), peer, me, text)
    }

    private fun openMessages() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val vm: AppViewModel = viewModel()
            MessagesScreen(
                vm, Modifier.fillMaxSize(), {}, 0.dp, false, null, { vm.closeDirectConversation() }, {}, true,
                { _, _ -> false }, {}, null,
            )
        }
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    @Test
    fun conversationOpensSendsAndRecalls() {
        val me = signInBeforeStart("13912370001")
        peerWrites(me, "你好呀")
        openMessages()
        compose.waitFor("示例作者", 30_000)
        compose.onNodeWithText("示例作者").performClick()
        compose.waitFor("你好呀")
        send("你好")
        compose.until { server.messages.messages.any { it.senderId == me && it.content == "你好" } }
        compose.waitFor("撤回")
        compose.onAllNodesWithText("撤回").onLast().performClick()
        compose.onNodeWithText("确定撤回").performClick()
        compose.until { server.messages.messages.any { it.senderId == me && it.recalledAt.isNotEmpty() } }
        compose.waitFor("你撤回了一条消息")
    }

    @Test
    fun aRefusedSendIsRetriedUnderItsKeyAndKeptOnce() {
        val me = signInBeforeStart("13912370001")
        peerWrites(me, "先打个招呼")
        openMessages()
        compose.waitFor("示例作者", 30_000)
        compose.onNodeWithText("示例作者").performClick()
        compose.waitFor("先打个招呼")
        server.messages.blockSet() += peer to me
        send("再发一次")
        compose.waitFor("重试")
        server.messages.blockSet() -= peer to me
        compose.onNodeWithText("重试").performClick()
        compose.until { server.messages.messages.any { it.content == "再发一次" } }
        compose.until { compose.onAllNodesWithText("重试").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, server.messages.messages.count { it.content == "再发一次" })
    }

    @Test
    fun notificationsAreGroupedBySourceAndReadAllClearsTheUnreadCount() {
        val me = signInBeforeStart("13912370001")
        server.misc.notify(me, "系统通知", "欢迎A")
        server.misc.notify(me, "系统通知", "欢迎B")
        server.misc.notify(me, "活动", "新活动上线")
        openMessages()
        compose.waitFor("活动", 30_000)
        compose.onNodeWithText("全部已读").performClick()
        compose.until { server.misc.notifications.none { it.userId == me && it.readAt.isEmpty() } }
        compose.onNodeWithText("系统通知").performClick()
        compose.waitFor("欢迎A")
        compose.onNodeWithText("欢迎B").assertExists()
        compose.onNodeWithText("新活动上线").assertDoesNotExist()
    }
}
