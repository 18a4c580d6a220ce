package com.obrivex.android.browse

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.obrivex.android.TestServer
import com.obrivex.android.startApp
import com.obrivex.android.waitFor
import java.time.Instant
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Browsing from the app's start against the stand-in, signed out: the ranking tab and the discover
 * tab list works, and a work chosen there opens its page on Home.
 */
@RunWith(RobolectricTestRunner::class)
class BrowseFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
    @Before
    fun start() {
        compose.mainClock.autoAdvance = false
        compose.startApp()
    }

    private fun tab(label: String) = compose.onAllNodesWithText(label).onLast().performClick()

    // The full shell's pages run under the bottom bar: the work's card is opened by its click action.
    private fun open(name: String) =
        compose.onAllNodes(hasClickAction() and hasText(name)).onLast().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aRankedWorkOpensItsPage() {
        val top = TestServer.server.browse.ranking("TRENDING", 7, 1, Instant.now()).first()["name"].toString().trim('"')
        tab("排行榜")
        compose.waitFor("No.1")
        compose.waitFor(top)
        open(top)
        compose.waitFor("作品详情")
    }

    @Test
    fun anOfficialPickOnDiscoverOpensItsPage() {
        tab("发现")
        compose.waitFor("首推")
        compose.waitFor("作品 1")
        open("作品 1")
        compose.waitFor("作品详情")
    }
}
