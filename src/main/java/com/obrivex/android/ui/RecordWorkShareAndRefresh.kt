/*
 * Records a share of one listing, then writes the returned share count into each cached list and
 * the open detail. A request failure ends the call quietly, and so does an account change before
 * or after the request.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.runtime.AppRuntime

internal suspend fun recordWorkShareAndRefresh(
    version: Long,
    rt: AppRuntime,
    listingId: String,
    model: AppViewModel,
) {
    // Skip the request if the account changed after version was captured.
    if (version != rt.authStore.accountVersion) return
    val sharesResult = runCatching { rt.api.recordWorkShare(listingId) }
    if (sharesResult.isFailure) return
    val shares = sharesResult.getOrThrow()
    // The account may have changed while the request was running.
    if (version != rt.authStore.accountVersion) return
    // Only the listing with a matching id gets the new shareCount; the others pass through
    // unchanged.
    fun apply(listing: AppListing) = if (listing.id == listingId) listing.copy(shareCount = shares) else listing

    model.workMetricUpdates.share(listingId, shares)
    model._feed.value = model._feed.value.map(::apply)
    model._profileWorks.value = model._profileWorks.value.map(::apply)
    model._searchResults.value = model._searchResults.value.map(::apply)
    model._authorApps.value = model._authorApps.value.map(::apply)
    // A null detail stays null.
    model._listingDetail.value = model._listingDetail.value?.let { detail ->
        detail.copy(listing = apply(detail.listing))
    }
}
