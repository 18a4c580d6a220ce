package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PublicActivity

/** Public activity loading delegates to the platform client. */
class ApiActivitySource(private val api: PlatformApi) : ActivitySource {
    /**
     * Every call goes to the client, with no caching or filtering.
     */
    override suspend fun activities(): List<PublicActivity> = api.publicActivities()
}
