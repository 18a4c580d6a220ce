/*
 * Places a GroMore feed ad card in a discovery entry slot.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable

@Composable
internal fun DiscoverGroMoreEntryItem(
    adSession: DiscoveryAdSession,
    shelf: RealDiscoveryShelf,
    entry: DiscoveryEntry,
    shownActive: Boolean,
    categoriesVisible: Boolean,
) {
    GroMoreFeedCard(
        session = adSession,
        placement = "DISCOVERY",
        token = "${shelf.name}-${entry.key}",
        canRequest = shownActive && !categoriesVisible,
    )
}
