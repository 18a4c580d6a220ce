/*
 * Watches user drags during nested scrolling and uses them to expand or collapse the filter area.
 * It never consumes any scroll, and it does nothing while a work id is set.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

private class FilterScrollConnection(
    private val revealThreshold: Float,
    private val listState: LazyListState,
    private val workIdDelegate: State<String>,
    private val filtersExpandedDelegate: MutableState<Boolean>,
) : NestedScrollConnection {
    var travel = 0f

    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Scrolls from sources other than direct user input are ignored. So is any scroll while
        // the list is limited to one work.
        if (source != NestedScrollSource.UserInput || workIdDelegate.value.isNotBlank()) return Offset.Zero
        // Drag distance is accumulated per direction and reset when the direction flips.
        if (travel * available.y < 0) travel = 0f
        travel += available.y
        when {
            // Example: with a threshold of 50, drags of 30 and then 25 reach 55, which expands the
            // filters, and travel restarts at zero.
            travel >= revealThreshold -> {
                filtersExpandedDelegate.value = true
                travel = 0f
            }
            travel <= -revealThreshold -> {
                // Collapsing happens only while the list can still scroll forward, so the filters
                // stay expanded once the end is reached.
                if (listState.canScrollForward) filtersExpandedDelegate.value = false
                travel = 0f
            }
        }
        return Offset.Zero
    }
}
