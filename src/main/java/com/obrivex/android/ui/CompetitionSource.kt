/*
 * Declares the suspending reads behind the four data fields of CompetitionSnapshot, so callers
 * must run them from a coroutine.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AwardEditions
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.PublicActivity

interface CompetitionSource {
    suspend fun activities(): List<PublicActivity>
    /**
     * Entries are read by id and page, editions by page alone, and awards by id without paging.
     */
    suspend fun entries(id: String, page: Int): CompetitionEntries
    suspend fun editions(page: Int): AwardEditions
    suspend fun awards(id: String): AwardResults
}
