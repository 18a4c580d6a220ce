package com.obrivex.android.community

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A work's board from the community entry of the work's page: it lists that work's posts, and one opens on its page. */
@RunWith(RobolectricTestRunner::class)
class CommunityWorkEntryTest : CommunityHarness() {
    private val server = TestServer.server

    /** Scrolls whichever list holds [key] (the work's page lies over the feed, the board's posts below its header). */
    private fun scrollTo(key: Any) = compose.until(30_000) {
        val lists = compose.onAllNodes(hasScrollToKeyAction())
        (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey(key) }.isSuccess }
    }

    /** Taps the last clickable node showing [text] (by its click action: the test clock runs by hand). */
    private fun tap(text: String) =
        compose.onAllNodes(hasClickAction() and hasText(text, substring = true)).onLast().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aWorksCommunityEntryOpensItsBoardAndAPost() {
        val player = server.auth.accountForPhone("13912380016").id
        val post = server.community.save(null, player, buildJsonObject {
            put("title", JsonPrimitive("作品二十二的讨论"))
            put("contentHtml", JsonPrimitive("<p>第二关的门在左边</p>"))
            put("appId", JsonPrimitive("22"))
        }, draft = false)!!
        // A post on another work's board, which this board does not list.
        server.community.save(null, player, buildJsonObject {
            put("title", JsonPrimitive("作品三的讨论"))
            put("contentHtml", JsonPrimitive("<p>别处</p>"))
            put("appId", JsonPrimitive("3"))
        }, draft = false)!!
        // A work's page re-reads its state while shown, so the test clock runs by hand from its start.
        compose.mainClock.autoAdvance = false
        compose.startApp()
        compose.waitFor("作品 22", 30_000)
        compose.onAllNodesWithText("作品 22").onFirst().performClick()
        compose.waitFor("作品详情", 30_000)
        scrollTo("community:22")
        tap("作品社区")

        compose.waitFor("+ 关注作品", 60_000)
        scrollTo(post.id)
        compose.waitFor("作品二十二的讨论", 30_000)
        compose.onNodeWithText("作品三的讨论").assertDoesNotExist()
        tap("作品二十二的讨论")
        compose.waitFor("第二关的门在左边", 60_000)
    }
}
