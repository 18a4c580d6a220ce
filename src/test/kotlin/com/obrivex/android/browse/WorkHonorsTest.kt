package com.obrivex.android.browse

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.startApp
import com.obrivex.android.waitFor
import com.obrivex.android.until
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A work's page shows the honour its competition award gives it (the stand-in's ended competition), from the app's start. */
@RunWith(RobolectricTestRunner::class)
class WorkHonorsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aWorkPageShowsItsCompetitionAward() {
        val server = TestServer.server
        // Ended yesterday: work 1 has the most votes and takes the first prize.
        val ended = stubs.server.Competition("c-honour", "秋季创作赛", "秋季赛", listOf("1", "2"), endsIn = -86_400)
        ended.votes["voter-a"] = java.util.concurrent.ConcurrentHashMap(mapOf("1" to 2, "2" to 1))
        server.creator.competitions[ended.id] = ended
        try {
            // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
            compose.mainClock.autoAdvance = false
            compose.startApp()
            compose.onAllNodesWithText("发现").onLast().performClick()
            // Home's pager also holds its next work (作品 13) under Discover, so the wait is for work 1's own card.
            compose.until(30_000) { compose.onAllNodes(hasClickAction() and hasText("作品 1")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasClickAction() and hasText("作品 1")).onLast().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitFor("作品详情")
            compose.waitFor("秋季创作赛")
            compose.waitFor("一等奖")
        } finally {
            server.creator.competitions.remove(ended.id)
        }
    }
}
