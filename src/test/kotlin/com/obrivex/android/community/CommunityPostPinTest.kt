package com.obrivex.android.community

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The work's author pins a player's post on their work's board from the post's menu; the board marks it pinned. */
// Effects resume on the main thread, as on a device: with the rule's default (unconfined) dispatcher the
// menu's permission check resumed on the HTTP client's worker, and the sheet, a window of its own, never
// showed the pin action its answer allowed.
@RunWith(RobolectricTestRunner::class)
class CommunityPostPinTest : CommunityHarness(StandardTestDispatcher()) {
    private val server = TestServer.server

    @Test
    fun theWorksAuthorPinsAPostOnItsBoard() {
        val player = server.auth.accountForPhone("13912380020").id
        val post = server.community.save(null, player, buildJsonObject {
            put("title", JsonPrimitive("作品二的玩法"))
            put("contentHtml", JsonPrimitive("<p>先收集钥匙</p>"))
            put("appId", JsonPrimitive("2"))
        }, draft = false)!!
        signInBeforeStart(server.auth.accounts.getValue(server.works.works.getValue("2").authorId).phone)
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("作品社区")
        compose.onNodeWithText("作品社区").performClick()
        compose.waitFor("作品 2")
        compose.onNodeWithText("作品 2").performClick()
        // The board's posts lie below its header on the test's small screen.
        compose.until {
            val lists = compose.onAllNodes(hasScrollToKeyAction())
            (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey(post.id) }.isSuccess }
        }
        compose.waitFor("作品二的玩法")
        // The card's menu may sit under the bottom bar.
        compose.onAllNodesWithText("⋯").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("置顶帖子")
        compose.onNodeWithText("置顶帖子").performClick()
        // The sheet closes and the refreshed board marks the post pinned.
        compose.until { post.pinned && compose.onAllNodesWithText("置顶帖子").fetchSemanticsNodes().isEmpty() && compose.onAllNodesWithText("置顶").fetchSemanticsNodes().isNotEmpty() }
    }
}
