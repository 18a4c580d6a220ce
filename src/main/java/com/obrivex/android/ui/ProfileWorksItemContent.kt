/*
 * Draws the lazy list row at a given index of the works list as a listing card that forwards taps
 * to onOpen.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppListing

internal class ProfileWorksItemContent(
    private val items: List<AppListing>,
    private val onOpen: (AppListing) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index has to be within items.
        val listing = items[index]
        com.obrivex.android.ui.ProfilePartProfileListingCard(listing, onOpen)
    }
}
