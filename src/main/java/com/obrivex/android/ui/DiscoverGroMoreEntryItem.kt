package com.obrivex.android.ui

import androidx.compose.runtime.Composable

@Composable
private fun DiscoverGroMoreEntryItem(
    adSession: DiscoveryAdSession,
    shelf: RealDiscoveryShelf,
    entry: DiscoveryEntry,
    shownActive: Boolean,
    categoriesVisible: Boolean,
) {
    // The slot key looks like OpenSource-<entry key>, so it follows the entry rather than its
    // position.
    GroMoreFeedCard(
        adSession = adSession,
        placement = "DISCOVERY",
        slotKey = "${shelf.name}-${entry.key}",
        shown = shownActive && !categoriesVisible,
    )
}
