/*
 * Handles one scroll sample. It shows the scrollbar when the position changed or a scroll is
 * active, and once scrolling stops it hides the bar after two seconds unless cancelled first.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun scrollbarAutoHide(
    pair: Pair<Int, Boolean>,
    last: Ref.IntRef,
    scrollbarVisible: MutableState<Boolean>
) {
    val scrollValue = pair.first
    val inProgress = pair.second
    if (scrollValue != last.element || inProgress) {
        scrollbarVisible.value = true
    }
    last.element = scrollValue
    if (!inProgress) {
        delay(2000)
        scrollbarVisible.value = false
    }
}
