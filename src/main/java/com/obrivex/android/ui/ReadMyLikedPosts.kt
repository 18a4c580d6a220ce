/*
 * Fetches the community posts the account has liked straight from the runtime's API, adding no
 * handling of its own.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime

internal suspend inline fun readMyLikedPosts(runtime: AppRuntime): List<CommunityPostSummary> = runtime.api.myLikedPosts()
