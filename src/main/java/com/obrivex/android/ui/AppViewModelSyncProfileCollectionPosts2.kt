/*
 * Returns the community post summaries from the runtime API's myLikedPosts call unchanged.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime

private suspend fun myLikedPosts(rt: AppRuntime): List<CommunityPostSummary> = rt.api.myLikedPosts()
