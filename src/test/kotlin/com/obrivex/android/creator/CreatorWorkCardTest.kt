package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.until
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The managed work's card (the works page's card) from the app's start: its manage actions go through the mutation dialog. */
@RunWith(RobolectricTestRunner::class)
class CreatorWorkCardTest {
    private companion object {
        const val CARD = "已发布 · 网页应用"
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text))

    @Test
    fun theCardsPermanentDeleteConfirmsRemovesTheWorkAndReturnsToTheList() {
        signInBeforeStart("13800000000")
        compose.openStudioSection(CreatorStudioSection.Works)
        compose.waitFor(CARD, 60_000)
        // 作品 30 alone holds this name among the author's thirty works.
        compose.onNode(hasSetTextAction()).performTextInput("作品 30")
        compose.until(60_000) { compose.onAllNodesWithText(CARD).fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithText(CARD).onFirst().performClick()
        compose.waitFor("更多管理操作", 60_000)
        scrollTo("更多管理操作")
        compose.onAllNodesWithText("更多管理操作").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        scrollTo("永久删除")
        compose.onAllNodesWithText("永久删除").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The dialog asks first; its confirm button carries the card's wording.
        compose.waitFor("永久删除作品", 30_000)
        compose.onAllNodesWithText("永久删除").onLast().performClick()
        // Deleted, the card gives way to the list, where only 作品 3 still holds "作品 3".
        compose.waitFor(CARD, 60_000)
        compose.onNode(hasSetTextAction()).performTextInput("作品 3")
        compose.until(60_000) { compose.onAllNodesWithText(CARD).fetchSemanticsNodes().size == 1 }
    }
}
