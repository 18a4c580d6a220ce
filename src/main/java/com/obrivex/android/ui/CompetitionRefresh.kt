/*
 * Loads competition screen data from a CompetitionSource based on the request's page kind, and
 * orders entries by optional ranks. readCompetition handles the list/detail, entries and awards
 * branches. For entries it walks pages from zero and merges items by id. readEntryAwards pages
 * through editions until one matches the activity. A CompetitionUnavailable error becomes a
 * flagged snapshot or null.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.CompetitionUnavailable

/**
 * Order is left unchanged unless the selection mode is "POOLS_V1" and ranks are given. Unranked
 * items sort last, and ties keep their order because the sort is stable: ranks {b=1, a=2} turn [a,
 * c, b] into [b, a, c].
 */
internal fun CompetitionEntries.rankedWorks(ranks: Map<String, Int>?): List<AppListing> {
    if (competition.policy?.selectionMode != "POOLS_V1" || ranks == null) {
        return items
    }
    return items.sortedWith(compareBy<AppListing> { ranks[it.id] ?: Int.MAX_VALUE })
}

internal suspend fun readCompetition(request: CompetitionRequest, source: CompetitionSource): CompetitionSnapshot {
    return when (request.page) {
        "list", "detail" -> {
            val activities = source.activities()
            // On a detail page, the snapshot is flagged unavailable when the requested id is not
            // among the activities.
            val activityMissing = request.page == "detail" && activities.none { it.id == request.activityId }
            CompetitionSnapshot(activities = activities, unavailable = activityMissing)
        }
        "entries" -> try {
            val activityId = checkNotNull(request.activityId)
            val first = source.entries(activityId, request.entriesPage)
            // A single page at index zero needs no merging.
            if (!first.hasMore && request.entriesPage == 0) {
                return CompetitionSnapshot(entries = first)
            }
            // Merge every page by id, as long as the competition stays the same as on the requested page.
            val accumulated = linkedMapOf<String, AppListing>()
            var page = 0
            while (true) {
                check(page <= 10_000) { "\u53c2\u8d5b\u4f5c\u54c1\u5206\u9875\u8d85\u51fa\u8303\u56f4\uff0c\u8bf7\u5237\u65b0" }
                val next = if (page == request.entriesPage) first else source.entries(activityId, page)
                check(next.competition == first.competition) { "\u672c\u671f\u89c4\u5219\u5df2\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0" }
                // A later item with the same id replaces the earlier one but keeps its first
                // position.
                next.items.forEach { item -> accumulated[item.id] = item }
                page += 1
                if (!next.hasMore) break
            }
            // Keeps first's competition, but holds every merged item with hasMore false.
            CompetitionSnapshot(entries = first.copy(items = accumulated.values.toList(), hasMore = false))
        } catch (e: CompetitionUnavailable) {
            CompetitionSnapshot(unavailable = true)
        }
        "awards" -> {
            val editions = source.editions(request.awardsPage)
            // A blank edition falls back to the first listed edition. If that is blank too, awards
            // are not fetched.
            val edition = request.edition.ifBlank { editions.items.firstOrNull()?.id.orEmpty() }.ifBlank { null }
            try {
                CompetitionSnapshot(
                    editions = editions,
                    awards = edition?.let { source.awards(it) },
                )
            } catch (e: CompetitionUnavailable) {
                CompetitionSnapshot(editions = editions, unavailable = true)
            }
        }
        else -> error("\u9875\u9762\u6682\u4e0d\u53ef\u7528")
    }
}

internal suspend fun readEntryAwards(activityId: String, source: CompetitionSource): AwardResults? {
    var page = 0
    while (true) {
        val editions = source.editions(page)
        val edition = editions.items.firstOrNull { it.activityId == activityId }
        if (edition != null) {
            return try {
                // A mismatched edition or activity throws IllegalStateException, which is not
                // caught here.
                source.awards(edition.id).also { check(it.edition.id == edition.id && it.edition.activityId == activityId) }
            } catch (e: CompetitionUnavailable) {
                null
            }
        }
        // Returns null after the last page has no match.
        if (!editions.hasMore) return null
        page += 1
    }
}
