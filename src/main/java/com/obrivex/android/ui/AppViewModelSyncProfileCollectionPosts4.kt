/*
 * Suspends on the runtime API's myLikedPosts call and returns its post summaries directly.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime

private suspend fun myLikedPosts(rt: AppRuntime): List<CommunityPostSummary> = rt.api.myLikedPosts()
