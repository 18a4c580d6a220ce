/*
 * Publishes a post as one account, starts the app signed in as a second, selects the Community
 * tab, presses the like control on that post's card, then waits until the server's post lists the
 * viewer among its likes. The harness gets a StandardTestDispatcher, so effects run on it and not
 * on the rule's default context.
 */
package com.obrivex.android.community

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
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

/** A like tapped on a card of the Community tab's feed counts at the server. */
@RunWith(RobolectricTestRunner::class)
class CommunityFeedLikeTest : CommunityHarness(StandardTestDispatcher()) {
    private val server = TestServer.server

    @Test
    fun aLikeOnAFeedCardCountsAtTheServer() {
        val player = server.auth.accountForPhone("13912380023").id
        val post = server.community.save(null, player, buildJsonObject {
            put("title", JsonPrimitive("交流区的新关卡"))
            put("contentHtml", JsonPrimitive("<p>新关卡做好了</p>"))
        }, draft = false)!!
        // Signing in happens before the app starts, so the app opens already authenticated; the
        // returned id is what the final check looks for in the post's likes.
        val me = signInBeforeStart("13912380024")
        compose.startApp()
        // The signed-in start may still settle on another tab: tap Community until it is the selected one.
        val communityTab = isSelectable() and hasText("社区")
        compose.until(60_000) {
            val selected = compose.onAllNodes(communityTab and isSelected()).fetchSemanticsNodes().isNotEmpty()
            // A click that fails while the tab is not yet in the tree is swallowed by runCatching,
            // so a later check can try again.
            if (!selected) runCatching { compose.onAllNodes(communityTab).onFirst().performSemanticsAction(SemanticsActions.OnClick) }
            selected
        }
        compose.waitFor("交流区的新关卡", 60_000)
        // The ancestor match keeps the press on this post's card. OnClick is sent as a semantics
        // action and not as a touch, so an overlapping bar cannot catch it.
        compose.onAllNodes(hasClickAction() and hasText("赞", substring = true) and hasAnyAncestor(hasText("交流区的新关卡", substring = true)))
            .onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.until(60_000) { me in post.likes }
    }
}
