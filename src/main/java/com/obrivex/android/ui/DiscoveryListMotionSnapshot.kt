/*
 * Bundles the discovery list's query, feed, entries, scroll state, autoplay and retained player
 * ids, plus a callback that records card bounds keyed by string.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Rect

internal data class DiscoveryListMotionSnapshot(
    val query: DiscoveryQuery,
    val feed: DiscoveryFeedState,
    val entries: List<DiscoveryEntry>,
    val listState: LazyListState,
    val autoPlayWorkIds: Set<String>,
    val retainedPlayerIds: Set<String>,
    val recordCardBounds: (String, Rect) -> Unit,
)
