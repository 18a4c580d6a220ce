/*
 * Loads a single work community by its work id from the platform API.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.WorkCommunity

internal suspend fun workCommunityDetail(api: PlatformApi, workId: String): WorkCommunity =
    api.workCommunity(workId)
