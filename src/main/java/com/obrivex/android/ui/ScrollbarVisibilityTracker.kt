/*
 * Feeds each change of scroll position and in-progress flag to scrollbarAutoHide. collectLatest
 * cancels a pending hide whenever a newer sample arrives.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.collectLatest

private suspend fun trackScrollbar(
    scroll: ScrollState,
    scrollbarVisible: MutableState<Boolean>
) {
    // The tracker is seeded with the current position, so the first sample alone doesn't count as
    // movement.
    val last = Ref.IntRef().apply { element = scroll.value }
    snapshotFlow { scroll.value to scroll.isScrollInProgress }
        .collectLatest { scrollbarAutoHide(it, last, scrollbarVisible) }
}
