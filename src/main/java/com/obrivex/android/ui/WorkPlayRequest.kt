/*
 * Carries what is needed to start playing a listing, with defaults for cover, icon, orientation
 * and mobile support, and can be built by copying fields from an AppListing.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

data class WorkPlayRequest(
    val listingId: String,
    val title: String,
    val coverUrl: String = "",
    val iconUrl: String = "",
    val orientation: String = "auto",
    val supportedOnMobile: Boolean = true,
) {
    companion object {
        /**
         * Every field is passed explicitly, so a request built here never uses the "auto" and true
         * defaults.
         */
        fun fromListing(listing: AppListing): WorkPlayRequest =
            WorkPlayRequest(
                listingId = listing.id,
                title = listing.title,
                coverUrl = listing.coverUrl,
                iconUrl = listing.iconUrl,
                orientation = listing.mobileOrientation,
                supportedOnMobile = listing.supportsMobileRuntime(),
            )
    }
}
