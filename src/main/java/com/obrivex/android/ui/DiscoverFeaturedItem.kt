/*
 * Renders one featured entry as a list item: a 12 dp spacer followed by DiscoveryFeaturedCard for
 * the stored listing. A click on the card hands that same listing to onOpenStore.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing

internal class DiscoverFeaturedItem(
    private val listing: AppListing,
    private val onOpenStore: (AppListing) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // The click lambda captures this local, so onOpenStore always receives the listing this
        // item was built with.
        val listing = listing
        Spacer(Modifier.height(12.dp))
        DiscoveryFeaturedCard(
            listing = listing,
            onClick = { onOpenStore(listing) },
        )
    }
}
