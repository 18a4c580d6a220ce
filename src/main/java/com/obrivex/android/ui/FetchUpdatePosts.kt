/*
 * Fetches one page of update-type community posts for a work, newest first, passing workId as
 * appId.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.PlatformApi

/**
 * Only reads cursor.value and never writes it; preview asks for 3 posts, otherwise 20.
 */
internal suspend fun fetchUpdatePosts(
    api: PlatformApi,
    preview: Boolean,
    workId: String,
    cursor: MutableState<String>,
): CommunityPage<CommunityPostSummary> =
    api.communityPosts(
        sort = CommunitySort.LATEST,
        cursor = cursor.value,
        size = if (preview) 3 else 20,
        appId = workId,
        postType = CommunityPostType.UPDATE,
    )
