/*
 * Runs the studio's cloud section against the in-process TestServer: it seeds a work owned by the
 * signed-in account with one function and one collection, opens the section, then edits and
 * deletes each through the UI. After every write the test polls the server's own cloud map until
 * the change lands, so it checks stored state rather than only what the screen shows. `tap` fires
 * click semantics directly, `scrollTo` retries until the shown list holds a label, and `confirm`
 * presses the confirmation dialog that each write here goes through.
 */
package com.obrivex.android.creator

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.until
import com.obrivex.android.waitFor
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A web work's cloud functions and collections from the app's start (More tab → 创作者中心 → 作品云服务). */
@RunWith(RobolectricTestRunner::class)
class CreatorCloudFunctionsTest {
    /**
     * An empty rule launches no activity; `openStudioSection` starts the screens under test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The shared test server: the test writes into its maps to seed data and reads them back to
     * check results.
     */
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    /**
     * Resets the process-wide Coil image loader after each test, so the next test does not reuse
     * it.
     */
    @OptIn(coil3.annotation.DelicateCoilApi::class)
    @After
    fun tearDown() = coil3.SingletonImageLoader.reset()

    /** Taps [label] by its click action: the studio's pages run under the bottom bar. */
    private fun tap(label: String) = compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)

    /** Scrolls the shown page's list to [label] once it has it. */
    private fun scrollTo(label: String) = compose.until(60_000) {
        // The last node with a scroll-to-index action is taken as the shown page's list. A failed
        // scroll, such as when the label is not loaded yet, counts as false, so `until` retries
        // for up to 60 s.
        runCatching { compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(label)) }.isSuccess
    }

    /**
     * Each save and delete below opens this confirmation before anything reaches the server.
     */
    private fun confirm() {
        compose.waitFor("确认")
        compose.onNodeWithText("确认").performClick()
    }

    @Test
    fun anAuthorEditsAndDeletesAFunctionThenChangesAndDeletesACollection() {
        val me = signInBeforeStart("13912370045")
        server.works.works["w-cloud-2"] = stubs.server.Work("w-cloud-2", "云函数作品", "tool", me, "2026-01-01T00:00:00Z")
        // The cloud map has two keys, "collections" and "functions". Each maps a name to its
        // properties: `scores` is readable by PLAYER and writable by OWNER, and `score` holds the
        // code "return 1" that the editor should show.
        server.creator.cloud["w-cloud-2"] = ConcurrentHashMap<String, MutableMap<String, Map<String, Any?>>>().apply {
            put("collections", ConcurrentHashMap(mapOf("scores" to mapOf<String, Any?>("readRule" to "PLAYER", "writeRule" to "OWNER"))))
            put("functions", ConcurrentHashMap(mapOf("score" to mapOf<String, Any?>("code" to "return 1"))))
        }
        // The same map the server edits, kept so the test can poll it after each UI step.
        val cloud = server.creator.cloud.getValue("w-cloud-2")
        compose.openStudioSection(CreatorStudioSection.Cloud)
        // On failure, the whole semantics tree is printed before the error is rethrown, so the log
        // shows what was on screen instead.
        runCatching { compose.waitFor("后台规则", 60_000) }.onFailure { println(compose.onRoot().printToString(Int.MAX_VALUE)); throw it }
        tap("后台规则")
        compose.waitFor("score.js", 60_000)
        tap("score.js")
        // The picked function's code is in the editor; saving deploys the edit.
        compose.waitFor("return 1")
        // The editor is found by its current text, so this only matches once the picked function's
        // code has loaded.
        compose.onNode(hasSetTextAction() and hasText("return 1")).performTextReplacement("return 2")
        tap("保存并部署")
        confirm()
        // The deploy counts as done only when the server's stored code reads "return 2".
        compose.until(60_000) { cloud.getValue("functions")["score"]?.get("code") == "return 2" }
        compose.waitFor("已保存并部署", 60_000)
        scrollTo("删除函数")
        tap("删除函数")
        confirm()
        compose.until(60_000) { !cloud.getValue("functions").containsKey("score") }
        // The collection's permissions, then the collection itself.
        tap("保存的数据")
        runCatching { scrollTo("scores") }.onFailure { println(compose.onRoot().printToString(Int.MAX_VALUE)); throw it }
        scrollTo("保存权限")
        // The first tap opens the read rule by its current option; the second picks the everyone
        // option, which the server check below expects stored as WORLD.
        tap("登录用户只看自己的")
        tap("所有人可查看")
        tap("保存权限")
        confirm()
        compose.until(60_000) { cloud.getValue("collections")["scores"]?.get("readRule") == "WORLD" }
        scrollTo("删除集合")
        tap("删除集合")
        confirm()
        // Deleting removes the key from the server's map, not just the row from the list.
        compose.until(60_000) { !cloud.getValue("collections").containsKey("scores") }
    }
}
