/*
 * Fetches one page of work communities from the platform API, using two directory states for the
 * filters.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.WorkCommunity

/**
 * The search text comes from query and the following filter from following, so the two may be
 * separate state objects.
 */
internal suspend fun communityWorksPage(
    api: PlatformApi,
    next: Int,
    query: WorkCommunityDirectoryState,
    following: WorkCommunityDirectoryState,
): CommunityPage<WorkCommunity> =
    api.communityWorks(
        query.query,
        next,
        following.following,
    )
