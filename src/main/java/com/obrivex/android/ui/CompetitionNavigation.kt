/*
 * Holds the competition screen's navigation state: the category, selected activity, page, query,
 * page indexes and edition are Compose state, so changing them triggers recomposition. The caches
 * for activities, entries, award editions, results and scroll positions are plain fields and maps
 * that are read and written without notifying Compose.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obrivex.android.platform.AwardEditions
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.PublicActivity

class CompetitionNavigation {
    var category by mutableStateOf("competition")
    var activity by mutableStateOf<PublicActivity?>(null)
    var page by mutableStateOf("list")
    var entryQuery by mutableStateOf("")
    var entriesPage by mutableIntStateOf(0)
    var awardsPage by mutableIntStateOf(0)
    var edition by mutableStateOf("")
    /**
     * Stays null until a list has been stored here.
     */
    var activities: List<PublicActivity>? = null
    val scrollPositions = mutableMapOf<String, LazyListState>()
    val entryPages = mutableMapOf<String, CompetitionEntries>()
    val awardPages = mutableMapOf<Int, AwardEditions>()
    val results = mutableMapOf<String, AwardResults>()
    var entriesFromList = false
    /**
     * Packs the current page, selected activity id (null if none), awards page and edition into a
     * request.
     */
    internal fun request() = CompetitionRequest(
        page = page,
        activityId = activity?.id,
        entriesPage = 0,
        awardsPage = awardsPage,
        edition = edition,
    )
}
