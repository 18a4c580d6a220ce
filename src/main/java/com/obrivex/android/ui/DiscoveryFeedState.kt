/*
 * Immutable snapshot of a discovery feed: its query, loaded entries, loading and error flags for
 * first and further pages, paging position, cycle bookkeeping and official pick slots. Defaults
 * describe an empty, unloaded feed on page 1.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.OfficialPickSlot

internal data class DiscoveryFeedState(
    val query: DiscoveryQuery? = null,
    val entries: List<DiscoveryEntry> = emptyList(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val cycle: Long = 0,
    val selectionSeed: Long? = null,
    val cycleKeys: Set<String> = emptySet(),
    val cycleEmpty: Boolean = false,
    val officialSlots: List<OfficialPickSlot> = emptyList(),
)
