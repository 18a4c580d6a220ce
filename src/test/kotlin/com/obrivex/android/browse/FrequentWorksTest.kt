/*
 * Composes FrequentWorksPage from AppSettings.frequentWorks, with a delete callback that calls
 * AppSettings.deleteFrequentWork with the item's key. It then adds a play-history entry and checks
 * that it appears, and that it disappears after delete.
 */
package com.obrivex.android.browse

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.obrivex.android.ui.AppSettings
import com.obrivex.android.ui.FrequentWorksPage
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A played work shows on the 常玩 page and deleting it takes it off the play history. */
@RunWith(RobolectricTestRunner::class)
class FrequentWorksTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aPlayedWorkIsListedAndDeleteRemovesIt() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // collectAsState without an initial value needs a StateFlow, so the page recomposes as
            // frequentWorks emits after the content is set.
            val works by AppSettings.frequentWorks.collectAsState()
            FrequentWorksPage(works, {}, {}, {}, { AppSettings.deleteFrequentWork(it.key) }, {})
        }
        // The owner is selected before the entry is added.
        AppSettings.selectPlayHistoryOwner("u-frequent")
        AppSettings.addHistory("常玩的作品", url = "/play/3/index.html")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("常玩的作品").fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithContentDescription fails unless exactly one node matches, so the one listed
        // work must show exactly one 删除 button.
        compose.onNodeWithContentDescription("删除").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("常玩的作品").fetchSemanticsNodes().isEmpty() }
    }
}
