/*
 * Shows one discovery entry as a work row, turning the shared id sets into flags for this row.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import com.obrivex.android.platform.AppListing

@Composable
internal fun DiscoverWorkRowItem(
    entry: DiscoveryEntry,
    autoPlayWorkIds: Set<String>,
    retainedPlayerIds: Set<String>,
    recordCardBounds: (String, Rect) -> Unit,
    onOpenStore: (AppListing) -> Unit,
) {
    RealDiscoveryWorkRow(
        app = entry.app,
        rowKey = entry.key,
        autoPlayEnabled = entry.key in autoPlayWorkIds,
        retainPlayer = entry.key in retainedPlayerIds,
        recordCardBounds = recordCardBounds,
        onOpenStore = { onOpenStore(entry.app) },
    )
}
