/*
 * Draws the entry at index as a listing card; it throws if the index is out of range or the entry
 * isn't an AppListing.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppListing

@Composable
private fun LazyItemScope.ListingItemContent(
    items: List<Any?>,
    index: Int,
    onOpenApp: (AppListing) -> Unit,
) {
    val listing = items[index] as AppListing
    ProfilePartProfileListingCard(listing, onOpenApp)
}
