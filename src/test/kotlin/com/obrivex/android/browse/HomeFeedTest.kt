package com.obrivex.android.browse

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import com.obrivex.android.TestServer
import com.obrivex.android.until
import com.obrivex.android.ui.HomeStoreScreen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Home tab page against the stand-in: the selected feed lists the catalogue's works and loads
 * its next page at the last one; a work's title opens its page, whose author link opens the
 * author page, where following the author reaches the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
    private fun waitUntil(condition: () -> Boolean) = compose.until(20_000, condition)

    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun feedPagesAndAWorkOpensItsPageAndFollowsItsAuthor() {
        val server = TestServer.server
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = signedInViewModel(activity, compose, "13800000711")
        compose.mainClock.autoAdvance = false
        activity.setContent { HomeStoreScreen(vm) }
        // The selected feed's first page holds 24 of the 30 works, most viewed first: work 22
        // (30 views) leads it and work 9 (1 view) comes only with the second page.
        waitFor("作品 22")
        val feed = compose.onNode(hasScrollToIndexAction())
        feed.performScrollToIndex(23)
        waitUntil { runCatching { feed.performScrollToKey("9") }.isSuccess }
        waitFor("作品 9")

        compose.onAllNodesWithText("作品 9").onFirst().performClick()
        waitFor("作品详情")
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("示例作者").performClick()
        // The author page's follow button.
        waitUntil { compose.onAllNodesWithText("+ 关注").fetchSemanticsNodes().isNotEmpty() }
        // The page slides in first.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodesWithText("+ 关注").onLast().performClick()
        val author = server.works.works.getValue("9").authorId
        val me = server.auth.accounts.values.single { it.phone == "13800000711" }
        waitUntil { author in me.following }
        waitFor("已关注")
        compose.onNodeWithContentDescription("返回").performClick()
        assertTrue(author in me.following)
    }
}
