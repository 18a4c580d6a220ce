/*
 * Builds a deferred listing fetch for a scanned target. The cast requires a Work target, and any
 * other target throws ClassCastException when the lambda runs.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.ScannedQrTarget

internal fun listingFor(target: ScannedQrTarget): suspend (PlatformApi) -> AppListing = { fetchScannedListing(it, target) }

private suspend fun fetchScannedListing(api: PlatformApi, target: ScannedQrTarget): AppListing =
    api.fetchListingBySlug((target as ScannedQrTarget.Work).slug)
