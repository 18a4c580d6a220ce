package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.startApp
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.obrivex.android.MainActivity
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.waitFor
import org.robolectric.Robolectric

// What the tests that drive the app from its start share: the More tab's page and the bottom bar.

/** The More tab's page: the one list that scrolls vertically. */
internal fun ComposeTestRule.morePage() = onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

internal fun ComposeTestRule.tab(label: String) = onNode(isSelectable() and hasText(label))

/** Starts the app, accepts the startup gate and opens the More tab. */
internal fun ComposeTestRule.startOnTheMoreTab() {
    startApp()
    tab("更多").performClick()
    waitFor("作品 1")
}

/** From the app's start, the More tab's 创作者中心 opens the studio; then [section] from the overview's list. */
internal fun ComposeTestRule.openStudioSection(section: CreatorStudioSection) {
    startOnTheMoreTab()
    morePage().performScrollToNode(hasText("创作者中心"))
    onNodeWithText("创作者中心").performClick()
    waitFor("工作台")
    onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(section.label))
    // The full shell's pages run under the bottom bar: the section is opened by its click action.
    onNodeWithText(section.label).performSemanticsAction(SemanticsActions.OnClick)
}
