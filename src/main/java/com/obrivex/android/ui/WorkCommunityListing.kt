/*
 * Resolves the app listing for a work community by fetching listing detail with the community's
 * id.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.WorkCommunity

internal suspend fun workCommunityListing(api: PlatformApi, current: WorkCommunity): AppListing =
    api.listingDetail(current.id).listing
