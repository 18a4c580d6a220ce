/*
 * Drives the app under Robolectric with a signed-in account. It first saves two published posts by
 * another account on the shared test server: one carries appId "3" and the other has none. It then
 * goes from the 社区 tab through 作品社区 to 作品 3 and follows that work. The follow is checked on the
 * server before the 已关注 label. Finally the board is scrolled to the first post's id, its title
 * must show, and the other post's title must not.
 */
package com.obrivex.android.community

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A work's board from the Community tab's directory: followed from its header, it lists the posts made on it. */
@RunWith(RobolectricTestRunner::class)
class CommunityWorkBoardTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun aBoardIsFollowedAndListsItsPosts() {
        // The author is a different account from `me`, so the follow checked below comes only from
        // the signed-in account.
        val player = server.auth.accountForPhone("13912380007").id
        val post = server.community.save(null, player, buildJsonObject {
            put("title", JsonPrimitive("作品三的心得"))
            put("contentHtml", JsonPrimitive("<p>第三关可以跳过</p>"))
            put("appId", JsonPrimitive("3"))
        }, draft = false)!!
        // A post in the exchange, which the board does not list.
        server.community.save(null, player, buildJsonObject {
            put("title", JsonPrimitive("交流区的闲聊"))
            put("contentHtml", JsonPrimitive("<p>今天好热</p>"))
        }, draft = false)!!
        val me = signInBeforeStart("13912380014")
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("作品社区")
        compose.onNodeWithText("作品社区").performClick()
        compose.waitFor("作品 3")
        compose.onNodeWithText("作品 3").performClick()
        compose.waitFor("+ 关注作品")
        compose.onNodeWithText("+ 关注作品").performClick()
        // orEmpty makes the check false instead of failing while no one follows work "3" yet.
        compose.until { me in server.community.followers["3"].orEmpty() }
        compose.waitFor("已关注")

        // The board's posts lie below its header on the test's small screen.
        compose.until {
            // No single list is picked, so every node with a scroll-to-key action is tried.
            // performScrollToKey throws on a list without that key, and runCatching turns that
            // into a failed try. until keeps polling until some list reaches post.id.
            val lists = compose.onAllNodes(hasScrollToKeyAction())
            (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey(post.id) }.isSuccess }
        }
        compose.waitFor("作品三的心得")
        // This is checked only after the board's own post has shown, so the absence is judged on a
        // loaded board.
        compose.onNodeWithText("交流区的闲聊").assertDoesNotExist()
    }
}
