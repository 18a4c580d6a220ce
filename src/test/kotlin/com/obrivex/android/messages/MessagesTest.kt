/*
 * Drives the whole app from MainActivity under Robolectric against the shared TestServer and
 * exercises the Messages tab end to end. Each test first seeds server state directly through
 * peerWrites, post or the server's notify. It then starts the app with start or openChatWithPeer,
 * taps through the UI, and uses until and waitFor to poll either the server's stored records or
 * visible text. Every test signs in as the same account against the same server, so messages,
 * blocks and notifications left by one test are present in the next. tearDown restores the socket
 * flag that one test turns off.
 */
package com.obrivex.android.messages

import com.obrivex.android.startApp
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToIndexAction
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.platform.CommunityMediaFile
import com.obrivex.android.platform.DirectMessageRealtimeState
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.AppSettings
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.until
import com.obrivex.android.waitFor
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Messages tab of the app's shell, from MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * One server instance for the whole process, shared with the other test classes.
     */
    private val server = TestServer.server
    /**
     * A getter, so it re-reads the author of work "1" on each use. getValue throws if the server
     * has no work keyed "1".
     */
    private val peer get() = server.works.works.getValue("1").authorId

    /**
     * Installed before every test, ahead of the sign-in and app start each test performs.
     */
    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    /** The screens load images; the app's theme in the next test sets the image loader afresh. */
    @OptIn(coil3.annotation.DelicateCoilApi::class)
    @After
    fun tearDown() {
        // aSocketThatNeverAuthenticatesFallsBackToPolling turns this off. Restoring it after every
        // test keeps later tests' sockets authenticating even if that test fails partway.
        server.messages.authenticatesSockets = true
        coil3.SingletonImageLoader.reset()
    }

    // The app keeps one sign-in per process, so every test here is the same account.
    private fun signIn() = signInBeforeStart("13912370001")

    /**
     * Writes straight into the server's conversation between from and me, bypassing the app. It
     * returns whatever send returns; aPushClickOpensItsConversation reads the result's
     * conversationId.
     */
    private fun peerWrites(me: String, text: String, from: String = peer) = runBlocking {
        server.messages.send(null, server.messages.conversationWith(from, me), from, me, text)
    }

    /**
     * Requires both the Tab role and the label, so a tab resolves to the bottom-bar item even when
     * the same text appears elsewhere on screen.
     */
    private fun tab(label: String) = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(label))

    /** The app from its start: the startup gate (asked once per process), then the shell. */
    private fun start(intent: Intent? = null, shown: String = "我的"): MainActivity = compose.startApp(intent, shown)

    /** The shell hides its bottom bar over an open chat or post: back closes it, and [label]'s tab shows selected. */
    private fun MainActivity.backTo(label: String) {
        onBackPressedDispatcher.onBackPressed()
        // assertIsSelected throws until the tab is selected; runCatching turns that into the false
        // that makes until keep polling.
        compose.until { runCatching { tab(label).assertIsSelected() }.isSuccess }
    }

    /**
     * Starts on the default 我的 screen, then switches to Messages.
     */
    private fun openMessages(): MainActivity = start().also { tab("消息").performClick() }

    /**
     * Returns the AppViewModel held in this activity's ViewModel store, so tests can read its
     * flows such as unread counts and realtime state directly.
     */
    private fun MainActivity.vm() = ViewModelProvider(this)[AppViewModel::class.java]

    private fun openChatWithPeer(me: String, first: String): MainActivity {
        // Written before the app starts, so the conversation list's first load already contains
        // this chat.
        peerWrites(me, first)
        return openMessages().also {
            // The first list load can be slow under Robolectric, hence the 30 s wait for the
            // peer's row.
            compose.waitFor("示例作者", 30_000)
            compose.onNodeWithText("示例作者").performClick()
            // Seeing the peer's message confirms the chat itself opened, not just the list.
            compose.waitFor(first)
        }
    }

    /**
     * Saves a published post (draft = false) authored by the peer. The !! fails the test if save
     * returns null.
     */
    private fun post(title: String) = server.community.save(null, peer, buildJsonObject {
        put("title", JsonPrimitive(title))
        put("contentHtml", JsonPrimitive("<p>欢迎交流</p>"))
    }, draft = false)!!

    private fun send(text: String) {
        // onNode demands exactly one match, so this relies on the chat having a single text field.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    /**
     * Empty when there is no toast yet, or when its view isn't a TextView.
     */
    private fun latestToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString().orEmpty()

    @Test
    fun conversationOpensSendsAndRecalls() {
        val me = signIn()
        openChatWithPeer(me, "你好呀")
        send("你好")
        // Waits on the server's record rather than the screen, so the message is known to be
        // stored before it is recalled.
        compose.until { server.messages.messages.any { it.senderId == me && it.content == "你好" } }
        compose.waitFor("撤回")
        // onLast picks the last 撤回 in tree order, which is the just-sent message.
        compose.onAllNodesWithText("撤回").onLast().performClick()
        compose.onNodeWithText("确定撤回").performClick()
        // A non-empty recalledAt on the server is what proves the recall went through.
        compose.until { server.messages.messages.any { it.senderId == me && it.recalledAt.isNotEmpty() } }
        compose.waitFor("你撤回了一条消息")
    }

    @Test
    fun aRefusedSendIsRetriedUnderItsKeyAndKeptOnce() {
        val me = signIn()
        openChatWithPeer(me, "先打个招呼")
        // Adding this pair to the server's block set makes the next send refused, which gives the
        // bubble its 重试 button.
        server.messages.blockSet() += peer to me
        send("再发一次")
        compose.waitFor("重试")
        server.messages.blockSet() -= peer to me
        compose.onNodeWithText("重试").performClick()
        compose.until { server.messages.messages.any { it.content == "再发一次" } }
        // The retry button must be gone, meaning the bubble is no longer in a failed state.
        compose.until { compose.onAllNodesWithText("重试").fetchSemanticsNodes().isEmpty() }
        // Exactly one copy, even though a refused attempt was followed by a retry under the same
        // key.
        assertEquals(1, server.messages.messages.count { it.content == "再发一次" })
    }

    @Test
    fun theTabCountsUnreadNotificationsWhichAreGroupedBySourceReadAllAndOpenTheirTarget() {
        val me = signIn()
        // Earlier tests leave messages to this account. Marking them read zeroes the direct unread
        // count, so tabCount only has to account for the three notifications below.
        server.messages.messages.filter { it.recipientId == me }.forEach { it.readAt = "2026-01-01T00:00:00Z" }
        val post = post("通知指向的帖子")
        // Two notices share the source 系统通知 and one comes from 活动. Three unread in all is what
        // tabCount must reach.
        server.misc.notify(me, "系统通知", "欢迎A", "/community/${post.id}")
        server.misc.notify(me, "系统通知", "欢迎B")
        server.misc.notify(me, "活动", "新活动上线")
        // The tab's badge draws this sum (the bottom bar keeps its icons out of the semantics tree).
        val activity = start()
        val vm = activity.vm()
        fun tabCount() = vm.directUnreadCount.value + vm.notificationUnreadCount.value
        tab("消息").performClick()
        compose.waitFor("活动", 30_000)
        // 3 = 0 unread direct messages + 3 unread notifications.
        compose.until { tabCount() == 3L }
        compose.onNodeWithText("全部已读").performClick()
        // Waits for the server to have no unread notification for this account before checking the
        // badge count.
        compose.until { server.misc.notifications.none { it.userId == me && it.readAt.isEmpty() } }
        compose.until { tabCount() == 0L }
        // The group may sit below the visible part of the list, so the list is scrolled to it
        // first.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("系统通知"))
        compose.onNodeWithText("系统通知").performClick()
        compose.waitFor("欢迎A")
        compose.onNodeWithText("欢迎B").assertExists()
        // The 系统通知 group shows both of its notices and none from the 活动 source.
        compose.onNodeWithText("新活动上线").assertDoesNotExist()
        // A notification opens its target: this one the post, on the Community tab.
        compose.onNodeWithText("欢迎A").performClick()
        compose.waitFor("通知指向的帖子")
        // The post opened on the Community tab, so closing it must leave 社区 selected.
        activity.backTo("社区")
    }

    @Test
    fun theListPinsOnThisDeviceWhileMuteAndDeleteShowThatThePlatformHasNone() {
        val me = signIn()
        // A second account, so the list has two conversations to order.
        val other = server.auth.accountForPhone("13912379004")
        peerWrites(me, "作者的消息")
        // Written after the peer's message, so this conversation is the newest.
        peerWrites(me, "另一位的消息", from = other.id)
        openMessages()
        compose.waitFor("另一位的消息", 30_000)
        fun top(name: String) = compose.onNodeWithText(name).getBoundsInRoot().top
        // Newest first: the other account's row sits above the author's.
        assertTrue(top(other.displayName) < top("示例作者"))
        // Rows are newest first: the author's row is the second; pinned, it goes first.
        compose.onAllNodesWithText("置顶").onLast().performClick()
        compose.until { top("示例作者") < top(other.displayName) }
        // The pin is stored in local AppSettings under the conversation's id; nothing about it is
        // sent to the server.
        assertTrue(server.messages.conversationWith(peer, me) in AppSettings.pinnedDirectConversationIds.value)
        compose.onNodeWithText("取消置顶").assertExists()

        compose.onNodeWithText("示例作者").performTouchInput { longClick() }
        compose.onNodeWithText("免打扰").performClick()
        // Mute has no platform support, so the app answers with a toast instead.
        compose.until { latestToast() == "平台暂未提供私信免打扰设置" }

        compose.onAllNodesWithText("删除").onFirst().performClick()
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.until { latestToast() == "平台暂未提供会话隐藏功能" }
        // The row is still listed after the delete taps, since hiding isn't available.
        compose.onNodeWithText("示例作者").assertExists()
    }

    @Test
    fun thePeerIsBlockedAndUnblocked() {
        val me = signIn()
        openChatWithPeer(me, "在吗")
        compose.onNodeWithText("拉黑").performClick()
        compose.waitFor("你已拉黑对方")
        // The block is checked on the server, not only in the banner text.
        assertTrue(server.messages.blocked(me, peer))
        compose.onNodeWithText("取消拉黑").performClick()
        compose.until { !server.messages.blocked(me, peer) }
        // Unblocking removes the banner as well as the server's block.
        compose.onNodeWithText("你已拉黑对方").assertDoesNotExist()
    }

    @Test
    fun anAttachmentIsSentAndOpens() {
        val me = signIn()
        val activity = openChatWithPeer(me, "发个文件来")
        // The file as the chat's picker (附件 → 音频) hands it over.
        val file = File.createTempFile("voice", ".mp3").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Hands the file straight to the view model for the open conversation. directChatTarget is
        // non-null only while a chat is open, so this must run after openChatWithPeer.
        activity.vm().setDirectAttachment(activity.vm().directChatTarget.value!!.conversationId, CommunityMediaFile(file.path, "voice.mp3", "audio/mpeg", file.length()))
        compose.waitFor("附件：voice")
        compose.onNodeWithText("发送").performClick()
        // The upload and send together may take a while, hence the 30 s.
        compose.until(30_000) { server.messages.messages.any { it.senderId == me && it.attachment.isNotEmpty() } }
        compose.waitFor("查看附件")
        // Waiting until nothing is 发送中 means the last 查看附件 belongs to the sent, settled message.
        compose.until { compose.onAllNodesWithText("发送中").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("查看附件").onLast().performClick()
        compose.until { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The stored attachment's last path segment is what the viewed URL must end with.
        val asset = server.messages.messages.last { it.senderId == me }.attachment.substringAfterLast('/')
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("/api/public/assets/media/$asset"))
    }

    @Test
    fun realtimeFramesRefreshTheList() {
        val me = signIn()
        peerWrites(me, "第一条")
        val vm = openMessages().vm()
        // The second message is written only after the socket is Connected, so it can only reach
        // the screen through a realtime frame.
        compose.until(30_000) { vm.directRealtimeState.value == DirectMessageRealtimeState.Connected }
        compose.waitFor("第一条")
        peerWrites(me, "实时来的第二条")
        compose.waitFor("实时来的第二条")
    }

    @Test
    fun aSocketThatNeverAuthenticatesFallsBackToPolling() {
        // No socket ever receives AUTHENTICATED; tearDown turns this back on.
        server.messages.authenticatesSockets = false
        val me = signIn()
        peerWrites(me, "连上之前")
        val vm = openMessages().vm()
        compose.waitFor("连上之前", 30_000)
        // Each socket waits 10 s for AUTHENTICATED; the fifth failure in a row falls back.
        val clock = shadowOf(Looper.getMainLooper())
        // Each round advances the paused main looper by 2 s of virtual time, so the 10 s socket
        // timeouts pass without real waiting. Five failed sockets need at least 50 s of looper
        // time, which is at least 25 rounds.
        compose.until(60_000) { clock.idleFor(Duration.ofSeconds(2)); vm.directRealtimeState.value == DirectMessageRealtimeState.Fallback }
        // 定时刷新 is the label shown once the screen has switched to polling.
        compose.waitFor("定时刷新")
        peerWrites(me, "轮询到的消息")
        // The clock keeps advancing so that a poll, not a socket, delivers the new message.
        compose.until(60_000) { clock.idleFor(Duration.ofSeconds(2)); compose.onAllNodesWithText("轮询到的消息").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun anAuthorIsMessagedFromTheirProfile() {
        val me = signIn()
        post("作者的帖子")
        val activity = start()
        tab("社区").performClick()
        compose.waitFor("作者的帖子", 30_000)
        // The first node whose text is exactly 示 is tapped to reach the author's profile.
        compose.onAllNodesWithText("示").onFirst().performClick()
        // The profile can take a while to load; this waits until any node with the 私信 content
        // description exists.
        compose.until(30_000) { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("私信"))).fetchSemanticsNodes().isNotEmpty() }
        // The button may be off screen, so it is scrolled into view before the tap.
        compose.onNodeWithContentDescription("私信").performScrollTo().performClick()
        compose.waitFor("发送", 30_000)
        send("作者你好")
        compose.until { server.messages.messages.any { it.senderId == me && it.recipientId == peer && it.content == "作者你好" } }
        // Closing the chat opened from a profile leaves the Messages tab selected.
        activity.backTo("消息")
    }

    @Test
    fun aPushClickOpensItsConversation() {
        val me = signIn()
        // The returned message supplies the conversation id that the push extras carry.
        val message = peerWrites(me, "推送来的消息")
        // The same three extras a push click delivers. start waits until the message text is on
        // screen.
        val activity = start(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
                .putExtra("target", "conversation").putExtra("recipientUserId", me).putExtra("conversationId", message.conversationId),
            shown = "推送来的消息",
        )
        // The composer's 发送 shows that the chat itself opened, not just the list.
        compose.onNodeWithText("发送").assertExists()
        activity.backTo("消息")
    }

    @Test
    fun theSideMenuOpensNoticesWhereOneOpensItsPageToCopyAndShareAndAnotherIsDeleted() {
        val me = signIn()
        server.misc.notify(me, "版本公告", "新版本已上线")
        server.misc.notify(me, "版本公告", "旧公告")
        val activity = start()
        // The side menu's notices entry brings up the Messages tab.
        tab("更多").performClick()
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.waitFor("通知")
        // 通知 may match more than one node; the first is the side-menu entry.
        compose.onAllNodesWithText("通知").onFirst().performClick()
        compose.until { runCatching { tab("消息").assertIsSelected() }.isSuccess }
        compose.waitFor("版本公告", 30_000)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("版本公告"))
        // The first match is the group row itself.
        compose.onAllNodesWithText("版本公告").onFirst().performClick()
        compose.waitFor("新版本已上线")
        // A notice with no target opens its own page, and counts as read.
        compose.onNodeWithText("新版本已上线").performClick()
        compose.waitFor("消息详情")
        // Opening the notice marks it read on the server.
        compose.until { server.misc.notifications.single { it.content == "新版本已上线" }.readAt.isNotEmpty() }
        compose.onAllNodesWithText("复制").onFirst().performClick()
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)
        // The copied text is the title and the content joined by a newline.
        assertEquals("版本公告\n新版本已上线", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        compose.onAllNodesWithText("分享").onFirst().performClick()
        val chooser = shadowOf(activity.application).nextStartedActivity
        // Share starts a chooser; the SEND intent it wraps is in EXTRA_INTENT and carries the same
        // text.
        assertEquals("版本公告\n新版本已上线", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        activity.onBackPressedDispatcher.onBackPressed()
        // Back closes the detail page and returns to the list.
        compose.until { compose.onAllNodesWithText("消息详情").fetchSemanticsNodes().isEmpty() }
        // A long press shows the other notice's actions; deleting it takes it off the platform and the list.
        compose.onNodeWithText("旧公告").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        // The notice is gone from the server first, then from the list.
        compose.until(30_000) { server.misc.notifications.none { it.content == "旧公告" } }
        compose.until(30_000) { compose.onAllNodesWithText("旧公告").fetchSemanticsNodes().isEmpty() }
        // The notice that wasn't deleted is still shown.
        compose.onNodeWithText("新版本已上线").assertExists()
    }
}
