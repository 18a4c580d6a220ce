package com.obrivex.android.ui

import com.obrivex.android.platform.OfficialAnnouncement

/** Loads announcement pages and single announcements. */
interface AnnouncementSource {
    suspend fun page(index: Int): List<OfficialAnnouncement>
    /**
     * Callers must handle a null result.
     */
    suspend fun detail(id: String): OfficialAnnouncement?
}
