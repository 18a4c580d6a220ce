package com.obrivex.android.browse

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.until

/**
 * The waits of the tests that stay on a work's page: it re-reads its state every 15 s while shown, so
 * the test clock runs by hand, 100 ms a poll.
 */
interface WorkPageWaits {
    val compose: ComposeTestRule

    fun waitUntil(condition: () -> Boolean) = compose.until(60_000) { compose.mainClock.advanceTimeBy(100); condition() }

    /** Waits until a node's whole text is [text]. */
    fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Taps through the click action, which also reaches a node under the bottom bar or out of view. */
    fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** Scrolls whichever list holds [key] to it. */
    fun scrollTo(key: String) = waitUntil {
        val lists = compose.onAllNodes(hasScrollToKeyAction())
        (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey(key) }.isSuccess }
    }
}
