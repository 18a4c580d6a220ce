/*
 * Wraps one optional OfficialAnnouncement, initialDetail, which defaults to null.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.OfficialAnnouncement

data class AnnouncementPresentation(
    val initialDetail: OfficialAnnouncement? = null
)
