package com.obrivex.android.ui

import androidx.compose.runtime.Composable

@Composable
private fun DiscoverGroMoreGridItem(
    adSession: DiscoveryAdSession,
    shelf: RealDiscoveryShelf,
    index: Int,
    shownActive: Boolean,
    categoriesVisible: Boolean,
) {
    // The slot key looks like grid-OpenSource-3. The ad is never marked shown while categories are
    // visible.
    GroMoreFeedCard(
        adSession = adSession,
        placement = "DISCOVERY",
        slotKey = "grid-${shelf.name}-$index",
        shown = shownActive && !categoriesVisible,
    )
}
