/*
 * Bundles one ranking list's shelf, day window, items, loading and error state with its scroll
 * state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState
import com.obrivex.android.platform.AppListing

internal data class RankingListMotionSnapshot(
    val shelf: RankingShelf,
    val days: Int,
    val works: List<AppListing>,
    val loading: Boolean,
    val error: String?,
    val listState: LazyListState,
) {
    /**
     * Two snapshots of the same shelf and day count share this key even when their items or state
     * differ.
     */
    val key: Pair<RankingShelf, Int> get() = shelf to days
}
