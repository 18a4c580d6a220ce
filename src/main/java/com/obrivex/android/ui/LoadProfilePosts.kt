/*
 * Fetches a user's community post summaries 20 at a time, continuing from the given cursor,
 * through the runtime's API.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.ProfilePage
import com.obrivex.android.runtime.AppRuntime

internal suspend fun loadProfilePosts(runtime: AppRuntime, userId: String, cursor: String): ProfilePage<CommunityPostSummary> = runtime.api.profilePosts(userId, cursor, 20)
