/*
 * Adapts PlatformApi to CompetitionSource. Each override passes its arguments unchanged to one
 * client call and returns that result as is, with no caching, retry or error handling added here.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AwardEditions
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PublicActivity

/** Public activity and competition loading delegates to the platform client. */
class ApiActivitySource(private val api: PlatformApi) : CompetitionSource {
    override suspend fun activities(): List<PublicActivity> = api.publicActivities()

    /**
     * Page numbering and bounds are left entirely to competitionEntries.
     */
    override suspend fun entries(id: String, page: Int): CompetitionEntries = api.competitionEntries(id, page)

    override suspend fun editions(page: Int): AwardEditions = api.awardEditions(page)

    override suspend fun awards(id: String): AwardResults = api.awardResults(id)
}
