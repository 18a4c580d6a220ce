/*
 * Fetches the current user's favorite post summaries straight from the runtime API, with no extra
 * handling.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime

internal suspend fun fetchFavoritePosts(rt: AppRuntime): List<CommunityPostSummary> = rt.api.myFavoritePosts()
