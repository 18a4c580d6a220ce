/*
 * Holds everything needed to render one competition page, plus a derived key and nesting depth for
 * that page.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState
import com.obrivex.android.platform.AwardEditions
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.PublicActivity

internal data class CompetitionPageContent(
    val page: String,
    val category: String,
    val activity: PublicActivity?,
    val entriesPage: Int,
    val awardsPage: Int,
    val edition: String,
    val activities: List<PublicActivity>,
    val entries: CompetitionEntries?,
    val editions: AwardEditions?,
    val awards: AwardResults?,
    val loading: Boolean,
    val error: String,
    val unavailable: Boolean,
    val scrollState: LazyListState,
) {
    /**
     * List pages are keyed by category, and entries and detail pages by activity id. For example,
     * "entries:7" differs from "detail:7", and a missing activity gives "detail:null".
     */
    val key: String
    get() = when (page) {
        "list" -> "$page:$category"
        "entries", "detail" -> "$page:${activity?.id}"
        else -> page
    }

    /**
     * A list page is 0 and a detail page is 1, while entries and every other page are 2.
     */
    val depth: Int
    get() = if (page == "list") 0 else if (page == "detail") 1 else 2
}
