/*
 * Returns the cover image URL from a work's listing detail.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi

internal suspend fun workListingCoverUrl(api: PlatformApi, workId: String): String =
    api.listingDetail(workId).listing.coverUrl
