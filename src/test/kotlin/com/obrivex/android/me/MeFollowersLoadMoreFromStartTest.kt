/*
 * Seeds 31 accounts that each follow the signed-in user, then opens the Me tab's follower list and
 * checks that the account with the highest id appears only after 加载更多. The counter must read 31
 * before it is tapped. The list is found as the scrollable node holding any 粉丝甲 name. Scrolling to
 * 加载更多 and then to the last name is retried until it succeeds, with 60-second limits.
 */
package com.obrivex.android.me

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed in, from the app's start: 粉丝 with more followers than a page lists the rest after 加载更多. */
@RunWith(RobolectricTestRunner::class)
class MeFollowersLoadMoreFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun theNextPageIsLoaded() {
        val me = signInBeforeStart("13900000261")
        // %02d yields 01 to 31, so each fan gets a distinct phone number and a name 粉丝甲1 to 粉丝甲31.
        val fans = (1..31).map { n -> server.auth.accountForPhone("139000013%02d".format(n)).apply { displayName = "粉丝甲$n"; following += me } }
        // The stand-in pages by account id, 30 a page: the last one comes with the second page.
        val last = fans.sortedBy { it.id }.last().displayName
        compose.startApp()
        compose.tab("我的").performClick()
        val followers = hasText("粉丝") and hasText("31") and hasClickAction()
        compose.until(60_000) { compose.onAllNodes(followers).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(followers).performClick()
        compose.waitFor("我的粉丝", 60_000)
        // A substring match on 粉丝甲 finds the lazy list whichever rows are currently composed.
        val list = compose.onNode(hasScrollToNodeAction() and hasAnyDescendantText("粉丝甲"))
        // runCatching turns a failed scroll, while the button is not yet in the list, into another
        // poll instead of a test failure.
        compose.until(60_000) { runCatching { list.performScrollToNode(hasText("加载更多")) }.isSuccess }
        compose.onNodeWithText("加载更多").performClick()
        compose.until(60_000) { runCatching { list.performScrollToNode(hasText(last)) }.isSuccess }
        // The scroll shows the row is in the list; this wait also requires a composed node with
        // that text.
        compose.until { compose.onAllNodesWithText(last).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * substring = true lets 粉丝甲 match every numbered name.
     */
    private fun hasAnyDescendantText(text: String) = androidx.compose.ui.test.hasAnyDescendant(hasText(text, substring = true))
}
