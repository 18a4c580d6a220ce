/*
 * Reads liked post summaries through readCommunityCollection around the runtime API call.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime

/**
 * Calls rt.api.myLikedPosts inline, unlike the favorites path.
 */
internal suspend fun AppViewModel.readLikedPosts(rt: AppRuntime): List<CommunityPostSummary> = readCommunityCollection { rt.api.myLikedPosts() }
