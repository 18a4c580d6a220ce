/*
 * Returns the community post summaries from the runtime API's myFavoritePosts call unchanged.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime

private suspend fun myFavoritePosts(rt: AppRuntime): List<CommunityPostSummary> = rt.api.myFavoritePosts()
