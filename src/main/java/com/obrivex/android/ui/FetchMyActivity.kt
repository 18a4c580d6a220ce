/*
 * Fetches the current user's activity list directly from the runtime API client.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.UserActivity
import com.obrivex.android.runtime.AppRuntime

internal suspend fun fetchMyActivity(rt: AppRuntime): List<UserActivity> = rt.api.myActivity()
