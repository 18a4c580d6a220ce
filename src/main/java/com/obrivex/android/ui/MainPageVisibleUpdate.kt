package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

/** Reports whether the studio shows its root section with no open work page and no nested back handler. */
private suspend fun updateMainPageVisible(
    onMainPageVisibleChange: (Boolean) -> Unit,
    workPageOpen: Boolean,
    sectionState: MutableState<CreatorStudioSection>,
    rootState: MutableState<CreatorStudioSection>,
    nestedBackState: MutableState<(() -> Unit)?>
) {
    val section by sectionState
    val root by rootState
    // The main page counts as visible only when all three hold; an open work page or nested back
    // handler hides it even on the root section.
    onMainPageVisibleChange(section == root && !workPageOpen && nestedBackState.value == null)
}
