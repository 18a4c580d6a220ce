/*
 * Wraps the favorite-posts fetch in the view model's readCommunityCollection handling.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime

/**
 * Delegates to fetchFavoritePosts instead of calling the API directly.
 */
internal suspend fun AppViewModel.readFavoritePosts(rt: AppRuntime): List<CommunityPostSummary> = readCommunityCollection { fetchFavoritePosts(rt) }
