/*
 * Adapts PlatformApi to AnnouncementSource: page and detail pass their argument to announcements
 * and announcement and return the result as is.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.OfficialAnnouncement
import com.obrivex.android.platform.PlatformApi

class ApiAnnouncementSource(private val api: PlatformApi) : AnnouncementSource {
    override suspend fun page(index: Int): List<OfficialAnnouncement> = api.announcements(index)
    override suspend fun detail(id: String): OfficialAnnouncement? = api.announcement(id)
}
