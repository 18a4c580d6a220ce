/*
 * Runs the chat runtime end to end under Robolectric. Each test first decides the sign-in state by
 * writing, or not writing, an access token into the "obrivex" shared preferences. It then builds
 * an AppRuntime over a workspace in the app's files directory and sends one message through a
 * session. Assertions cover the streamed TurnEvents, the saved history, files on disk and the
 * shared server's recorded chat requests. Messages shaped as a tool name followed by JSON
 * arguments lead to that tool running, as the ToolResult assertions show. The last test drives
 * ChatViewModel instead and polls it with waitFor.
 */
package com.obrivex.android.runtime

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.TestServer
import com.obrivex.android.core.InteractionKind
import com.obrivex.android.core.InteractionResolution
import com.obrivex.android.core.Role
import com.obrivex.android.core.TurnEvent
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.WorkspaceLayout
import com.obrivex.android.platform.AndroidKeyValueStore
import com.obrivex.android.ui.ChatViewModel
import com.obrivex.android.ui.ToolStatus
import com.obrivex.android.ui.UiRole
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A plain Application: the runtime needs only a context (AndroidAppHolder is set where the app would).
@RunWith(RobolectricTestRunner::class)
class ChatRuntimeTest {
    /**
     * A getter rather than a stored value, so each access asks ApplicationProvider for the current
     * test's application.
     */
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * One shared server object across tests, so anything it records, such as chat requests,
     * accumulates between tests.
     */
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        // Reading the property initializes TestServer before any runtime is built; the value
        // itself is discarded.
        server
        // Must run before AndroidKeyValueStore is used, since sensitive strings need an
        // "AndroidKeyStore" provider; repeated calls are no-ops.
        FakeAndroidKeyStore.install()
    }

    /** Signs in the way AuthStore reads it: the access token in the "obrivex" store. */
    private fun signIn() {
        // Same preferences name as runtime() uses, so a runtime built after this call sees the
        // token; calling it after runtime() would come too late for that instance.
        AndroidKeyValueStore(app.getSharedPreferences("obrivex", Context.MODE_PRIVATE))
            .putSensitiveString("auth_access_token", "test-token")
    }

    /** The runtime as AndroidRuntime builds it. */
    private fun runtime(): AppRuntime = runBlocking {
        // The workspace root is filesDir/obrivex, which is why later file checks prefix paths with
        // "obrivex/".
        val layout = WorkspaceLayout(app.filesDir.absolutePath.toPath().resolve("obrivex"))
        val store = AndroidKeyValueStore(app.getSharedPreferences("obrivex", Context.MODE_PRIVATE))
        // Wrapped in runBlocking so each test receives an already initialized runtime
        // synchronously.
        AppRuntime(layout, store, "android").initializeOrClose()
    }

    /**
     * Keeps only AssistantDelta texts, joined in arrival order; thinking and tool events are
     * dropped, so the result is the visible reply alone.
     */
    private fun reply(events: List<TurnEvent>) =
        events.filterIsInstance<TurnEvent.AssistantDelta>().joinToString("") { it.text }

    @Test
    fun signedInTurnStreamsTheModelReplyIntoTheTopicHistory() {
        signIn()
        val rt = runtime()
        // The model is chosen before the session is made; the expected reply echoes this name in
        // brackets.
        rt.setSelectedModel("standin-chat")
        val events = runBlocking { rt.makeSession("t1").send("你好").toList() }

        assertEquals("[standin-chat] 收到：你好", reply(events))
        assertTrue(events.any { it is TurnEvent.ThinkingDelta })
        val history = rt.loadHistory("t1")
        // Exactly one user and one assistant entry, in that order; the assistant entry carries
        // both text and reasoning.
        assertEquals(listOf(Role.User, Role.Assistant), history.map { it.role })
        assertEquals("[standin-chat] 收到：你好", history.last().textContent)
        assertEquals("用户说：你好", history.last().reasoningContent)
        assertTrue(File(app.filesDir, "obrivex/topics/t1/history.jsonl").exists())
    }

    @Test
    fun signedOutSessionAnswersThroughEchoProvider() {
        val rt = runtime()
        // Because the server is shared, the test compares against the count before the turn rather
        // than against zero.
        val before = server.chat.requests.size
        val events = runBlocking { rt.makeSession("t2").send("在吗").toList() }

        assertEquals("（离线回声模式，未配置模型）你说的是：在吗", reply(events))
        // An unchanged count shows the signed-out reply never reached the server.
        assertEquals(before, server.chat.requests.size)
        assertFalse(rt.isOnline())
    }

    @Test
    fun pathOutsideTheWorkspaceIsRefused() {
        signIn()
        val rt = runtime()
        val events = runBlocking { rt.makeSession("t3").send("read_file {\"path\":\"/etc/hosts\"}").toList() }

        // single() also asserts that exactly one tool ran for the absolute path outside the
        // workspace.
        val result = events.filterIsInstance<TurnEvent.ToolResult>().single()
        assertEquals("read_file", result.name)
        assertTrue(result.result, result.result.startsWith("Error: 路径越界"))
    }

    @Test
    fun askBeforeEditAsksBeforeAnEditOutsideOutputs() {
        signIn()
        val rt = runtime()
        val target = File(app.filesDir, "obrivex/notes/a.txt")
        runBlocking {
            // Started on Dispatchers.Default so the turn can run up to its permission prompt while
            // this coroutine waits for the prompt below.
            val turn = async(Dispatchers.Default) {
                rt.makeSession("t4").send("edit_file {\"path\":\"notes/a.txt\",\"old_text\":\"\",\"new_text\":\"hello\"}").toList()
            }
            // pending holds null while nothing is asked; filterNotNull().first() suspends until
            // the first prompt appears, failing after 10 s.
            val asked = withTimeout(10_000) { rt.interaction.pending.filterNotNull().first() }
            assertEquals(InteractionKind.permission, asked.kind)
            assertTrue(asked.prompt, asked.prompt.contains("edit_file"))
            // The file must still be missing here, showing that the edit waits for the answer.
            assertFalse(target.exists())

            // Answering allow releases the suspended turn; with empty old_text and no existing
            // file, the tool reports a creation ("已创建").
            rt.interaction.resolve(InteractionResolution(true, "allow"))
            val events = withTimeout(10_000) { turn.await() }
            assertTrue(events.filterIsInstance<TurnEvent.ToolResult>().single().result.startsWith("已创建"))
        }
        assertEquals("hello", target.readText())
    }

    @Test
    fun writeFileThenDeliverAppWritesTheWorkspaceAndShowsTheAppCard() {
        signIn()
        // ChatViewModel takes no arguments, so the context is supplied through the holder before
        // it is constructed.
        AndroidAppHolder.appContext = app
        val vm = ChatViewModel()
        waitFor { vm.ready.value }

        val path = "topics/default/outputs/demo/index.html"
        // One message carries two tool commands joined by "然后"; the path sits under the default
        // topic's outputs directory.
        vm.send("write_file {\"path\":\"$path\",\"content\":\"<h1>Hi</h1>\"} 然后 deliver_app {\"title\":\"Demo\",\"source_path\":\"$path\",\"slug\":\"demo\"}")
        // Waits for both the end of the run and the delivery card, since the card may appear after
        // the tools finish.
        waitFor { !vm.running.value && vm.messages.value.any { it.role == UiRole.Deliver } }

        val file = File(app.filesDir, "obrivex/$path")
        assertEquals("<h1>Hi</h1>", file.readText())
        val tools = vm.messages.value.filter { it.role == UiRole.Tool }
        // Tool messages appear in the order the commands were written.
        assertEquals(listOf("write_file", "deliver_app"), tools.map { it.toolName })
        assertTrue(tools.all { it.toolStatus == ToolStatus.Done })
        val card = vm.messages.value.single { it.role == UiRole.Deliver }
        assertEquals("app", card.deliverKind)
        assertEquals("Demo", card.deliverTitle)
        // Comparing canonical forms keeps the check independent of how the delivered path string
        // is spelled.
        assertEquals(file.canonicalPath, File(assertNotNullPath(card.deliverPath)).canonicalPath)
        assertTrue(vm.artifacts.value.any { it.relativePath == path })
        assertTrue(AtomicFile.exists(file.absolutePath.toPath()))
    }

    /**
     * Turns the nullable path into a non-null one after asserting it, so File() gets a String.
     */
    private fun assertNotNullPath(p: String?): String { assertNotNull(p); return p!! }

    /**
     * Polls the condition for up to 30 s; check throws IllegalStateException("timed out") once the
     * deadline passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the main looper runs work posted to the main thread, such as view-model state
            // updates, which would otherwise never run in Robolectric; the 20 ms sleep lets
            // background threads advance.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
