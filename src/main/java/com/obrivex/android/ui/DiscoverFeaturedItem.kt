/*
 * Renders one featured entry as a list item: a 12 dp spacer followed by DiscoveryFeaturedCard for
 * the stored listing. A click on the card hands that same listing to onOpenStore.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing

internal class DiscoverFeaturedItem(
    private val listing: AppListing,
    private val onOpenStore: (AppListing) -> Unit,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer?, p3: Int) {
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
