/*
 * Fetches a single community post by id through the runtime's API and returns the result
 * unchanged.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.runtime.AppRuntime

internal suspend fun fetchCommunityPost(runtime: AppRuntime, postId: String): CommunityPost = runtime.api.communityPost(postId)
