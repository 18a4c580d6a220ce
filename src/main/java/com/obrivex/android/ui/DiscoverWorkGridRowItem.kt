/*
 * Shows a grid row of discovery entries and passes the autoplay and retained-player sets and the
 * bounds callback through to the shared grid row.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import com.obrivex.android.platform.AppListing

@Composable
internal fun DiscoverWorkGridRowItem(
    row: List<DiscoveryEntry>,
    autoPlayWorkIds: Set<String>,
    retainedPlayerIds: Set<String>,
    recordCardBounds: (String, Rect) -> Unit,
    onOpenStore: (AppListing) -> Unit,
) {
    RealDiscoveryWorkGridRow(
        row = row,
        autoPlayWorkIds = autoPlayWorkIds,
        retainedPlayerIds = retainedPlayerIds,
        recordCardBounds = recordCardBounds,
        onOpenStore = { onOpenStore(it) },
    )
}
