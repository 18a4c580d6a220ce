/*
 * Turns listing counters into displayed numbers and totals likes across an author's works. A count
 * outside 0 to 2^53−1, the largest integer a JSON double holds exactly, becomes -1. The Composable
 * variants compute the same values as the plain functions.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppListing

internal fun displayedWorkMetrics(listing: AppListing): DisplayedWorkMetrics = DisplayedWorkMetrics(
    likes = displayedWorkMetric(listing.likes),
    favorites = displayedWorkMetric(listing.favorites),
    views = displayedWorkMetric(listing.views),
)

@Composable
internal fun rememberDisplayedWorkMetrics(listing: AppListing): DisplayedWorkMetrics = displayedWorkMetrics(listing)

@Composable
internal fun rememberDisplayedWorkMetrics(id: String, likes: Long, favorites: Long, views: Long): DisplayedWorkMetrics =
    DisplayedWorkMetrics(
        likes = displayedWorkMetric(likes),
        favorites = displayedWorkMetric(favorites),
        views = displayedWorkMetric(views),
    )

internal fun displayedWorkMetric(real: Long): Long {
    val maximumExactJsonDouble = 9_007_199_254_740_991L
    // For example, -5 becomes -1 and 10 stays 10.
    return if (real < 0 || real > maximumExactJsonDouble) -1 else real
}

internal fun displayedAuthorWorkLikes(works: List<AppListing>?): Long? {
    works ?: return null
    val maximumExactJsonDouble = 9_007_199_254_740_991L
    val seen = mutableSetOf<String>()
    var total = 0L
    // all stops at the first false, so the result is null on a null list, a repeated id, an
    // invalid count or a sum past the limit. Likes of 3 and 4 on distinct ids give 7.
    return works.all { work ->
        if (!seen.add(work.id)) return@all false
        val likes = displayedWorkMetric(work.likes)
        // Comparing against the limit minus likes keeps the check itself from overflowing Long.
        if (likes < 0 || total > maximumExactJsonDouble - likes) return@all false
        total += likes
        true
    }.takeIf { it }?.let { total }
}

@Composable
internal fun rememberDisplayedAuthorWorkLikes(works: List<AppListing>?, loading: Boolean): Long? =
    displayedAuthorWorkLikes(works)
