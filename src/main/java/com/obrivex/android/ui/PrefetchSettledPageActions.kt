/*
 * Starts per-page prefetches only when the user is logged in, the screen is visible and in the
 * foreground, feed interaction is enabled, and this page is the pager's settled page.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.pager.PagerState
import com.obrivex.android.platform.AppListing

fun prefetchSettledPageActions(
    visible: Boolean,
    feedInteractionEnabled: Boolean,
    page: Int,
    pagerState: PagerState,
    vm: AppViewModel,
    listing: AppListing,
    loggedIn: androidx.compose.runtime.State<Boolean>,
    foreground: androidx.compose.runtime.State<Boolean>,
) {
    // Pages passed over mid-swipe trigger nothing, because settledPage updates only once scrolling
    // stops.
    if (loggedIn.value && visible && foreground.value && feedInteractionEnabled && page == pagerState.settledPage) {
        vm.prefetchMyActions(listing.id)
        vm.loadAuthorFollow(listing.authorId)
    }
}
