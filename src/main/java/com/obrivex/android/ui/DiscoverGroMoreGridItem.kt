/*
 * Places a GroMore feed ad card in a grid slot of a discovery shelf.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable

@Composable
internal fun DiscoverGroMoreGridItem(
    adSession: DiscoveryAdSession,
    shelf: RealDiscoveryShelf,
    index: Int,
    shownActive: Boolean,
    categoriesVisible: Boolean,
) {
    GroMoreFeedCard(
        session = adSession,
        placement = "DISCOVERY",
        token = "grid-${shelf.name}-$index",
        canRequest = shownActive && !categoriesVisible,
    )
}
