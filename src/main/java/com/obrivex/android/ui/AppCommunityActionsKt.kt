package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.runtime.AppRuntime

/**
 * Goes through model.readCommunityPost, unlike fetchCommunityPostSnapshot below, which calls the
 * API directly.
 */
private suspend fun openCommunityPost(model: AppViewModel, rt: AppRuntime, postId: String): CommunityPost =
    model.readCommunityPost {
        rt.api.communityPost(postId)
    }

/**
 * Always loads the first page (null cursor) of 20. The days window is sent only for HOT sort when
 * the server reports period support; otherwise it is 0.
 */
private suspend fun refreshCommunityPage(rt: AppRuntime, model: AppViewModel): CommunityPage<CommunityPostSummary> =
    rt.api.communityPosts(
        sort = model._communitySort.value,
        days = if (model._communitySort.value == CommunitySort.HOT && model._communityCapabilities.value.communityPeriods) model._communityDays.value else 0,
        exchangeSection = model._communityExchangeSection.value,
        category = model._communityCategory.value,
        query = model._communityQuery.value,
        cursor = null,
        size = 20,
        appId = model._communityWorkId.value,
        postType = model._communityPostType.value,
        authorId = model._communityAuthorFilter.value,
    )

private suspend fun fetchCommunityPostSnapshot(rt: AppRuntime, postId: String): CommunityPost =
    rt.api.communityPost(postId)

/**
 * Passes forceRefresh = false, so it never requests a forced refresh.
 */
private suspend fun searchStoreListings(rt: AppRuntime, q: String): List<AppListing> =
    rt.api.searchStore(q)
