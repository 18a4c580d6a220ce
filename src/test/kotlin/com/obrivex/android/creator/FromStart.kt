package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule

// What the tests that drive the app from its start share: the More tab's page and the bottom bar.

/** The More tab's page: the one list that scrolls vertically. */
internal fun ComposeTestRule.morePage() = onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

internal fun ComposeTestRule.tab(label: String) = onNode(isSelectable() and hasText(label))
