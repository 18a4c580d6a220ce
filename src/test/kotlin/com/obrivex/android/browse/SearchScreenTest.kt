/*
 * Starts the full app, opens the search overlay from the Discover tab and drives its one query
 * field by typing, submitting with the IME action and clearing, waiting on drawn text after each
 * step. tab matches nodes by the Tab role and a label. shown ignores the editable field, so the
 * query's own text never counts as a result. The history check at the end relies on the searches
 * made earlier in the same test, so the steps must run in this order.
 */
package com.obrivex.android.browse

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell's search overlay against the stand-in: its landing page, results for two terms, none for an unknown word, and the kept history. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Requiring the Tab role as well as the label keeps the click off other nodes with the same
     * text.
     */
    private fun tab(label: String) = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(label))

    // A found work's row (not the query field holding the same text).
    private fun shown(text: String) = compose.onAllNodesWithText(text).filter(hasSetTextAction().not()).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun fromStartTheLandingShowsFeaturedWorksTwoTermsFindWorksAnUnknownWordNoneAndHistoryReopensASearch() {
        compose.startApp()
        tab("发现").performClick()
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.waitFor("热门作品", 30_000)
        // onNode fails unless exactly one editable field is on screen, which holds for the
        // overlay's query field.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("作品 12")
        field.performImeAction()
        compose.until(30_000) { shown("作品 12") }
        // The end-of-results text shows this query's result list is complete.
        compose.waitFor("已显示全部结果", 30_000)

        // performTextInput adds to the text already in the field, so each new term first clears
        // the previous one.
        field.performTextClearance()
        field.performTextInput("作品 7")
        field.performImeAction()
        // Also requiring 作品 12 to be gone keeps the wait from passing on the previous query's
        // results.
        compose.until(30_000) { shown("作品 7") && !shown("作品 12") }

        field.performTextClearance()
        field.performTextInput("没有这样的作品")
        field.performImeAction()
        compose.waitFor("没有找到结果", 30_000)

        // Closed and opened again, the landing lists the account's searches; picking one searches it again.
        compose.onNodeWithContentDescription("返回").performClick()
        // The featured heading disappearing shows the overlay has closed before it is opened
        // again.
        compose.until(30_000) { compose.onAllNodesWithText("热门作品").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.waitFor("搜索历史", 30_000)
        // A search that found nothing still has to appear as a history entry outside the field.
        compose.until(30_000) { shown("没有这样的作品") }
        // The filter clicks the history entry rather than the field, and the repeated search must
        // end on the same no-results text.
        compose.onAllNodesWithText("没有这样的作品").filter(hasSetTextAction().not()).onFirst().performClick()
        compose.waitFor("没有找到结果", 30_000)
    }
}
