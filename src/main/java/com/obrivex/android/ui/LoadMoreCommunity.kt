/*
 * Loads the next page of up to 20 community post summaries after a cursor, building the request
 * from the view model's current community filter state.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.runtime.AppRuntime

/**
 * Each filter is read from the view model at call time, so a filter that changes between page
 * requests also applies to later pages. Days falls back to 0 for any sort other than HOT, or when
 * the server does not support periods.
 */
internal suspend fun loadMoreCommunity(runtime: AppRuntime, viewModel: AppViewModel, cursor: String): CommunityPage<CommunityPostSummary> = runtime.api.communityPosts(
                sort = viewModel._communitySort.value,
                // The period filter only applies to the hot sort and when the server supports it
                days = if (viewModel._communitySort.value == CommunitySort.HOT && viewModel._communityCapabilities.value.communityPeriods) viewModel._communityDays.value else 0,
                exchangeSection = viewModel._communityExchangeSection.value,
                category = viewModel._communityCategory.value,
                query = viewModel._communityQuery.value,
                cursor = cursor,
                size = 20,
                appId = viewModel._communityWorkId.value,
                postType = viewModel._communityPostType.value,
                authorId = viewModel._communityAuthorFilter.value
            )
