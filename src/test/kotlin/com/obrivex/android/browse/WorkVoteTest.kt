package com.obrivex.android.browse

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.obrivex.android.TestServer
import com.obrivex.android.until
import com.obrivex.android.ui.WorkDetailPkPreview
import com.obrivex.android.ui.rememberWorkVote
import com.obrivex.android.ui.voteWork
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Voting gold on a work's gold/dirt bar: the stand-in keeps the vote and the bar shows the count. */
@RunWith(RobolectricTestRunner::class)
class WorkVoteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The vote bar re-reads its state every 15 s while shown, so the test clock runs by hand.
    private fun waitFor(condition: () -> Boolean) = compose.until(condition = condition)

    @Test
    fun aGoldVoteIsKeptAndCounted() {
        val server = TestServer.server
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = signedInViewModel(activity, compose, "13800000703")
        val userId = server.auth.accounts.values.first { it.phone == "13800000703" }.id
        compose.mainClock.autoAdvance = false
        activity.setContent { WorkDetailPkPreview("7", rememberWorkVote("7")) { vm.voteWork("7", it) } }
        // Other tests share the stand-in and may have voted on this work already.
        val gold = server.works.works.getValue("7").votes.values.count { it == "GOLD" }
        waitFor { compose.onAllNodesWithText("$gold 次").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("点金").performClick()
        waitFor { server.works.works.getValue("7").votes[userId] == "GOLD" }
        waitFor { compose.onAllNodesWithText("${gold + 1} 次").fetchSemanticsNodes().size == 1 }
    }
}
