/*
 * Places a recommendation ad in the feed pager once scrolling stops. It first drops stale entries.
 * If a pending entry has a ready token and the spacing rule allows it, that entry is anchored
 * after the settled work; if no entry is pending, a new one is requested instead.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.obrivex.android.platform.MobileAdFrequencyConfig

internal class RecommendationAdAction(
    private val adActive: Boolean,
    private val pagerState: PagerState,
    private val adEntries: SnapshotStateList<RecommendationAdEntry>,
    private val settledWorkIndex: Int?,
    private val adConfig: MobileAdFrequencyConfig,
    private val readyTokens: List<String>,
    private val workIds: List<String>,
    private val adSession: String,
    private val adAttempt: MutableIntState
) {
    suspend operator fun invoke() {
        if (!adActive || pagerState.isScrollInProgress) return
        // Removes placed entries whose anchor work has left the list, and undismissed placed
        // entries whose token is no longer ready; pending entries, where afterWorkId is null, are
        // always kept.
        adEntries.removeAll { entry ->
            entry.afterWorkId != null && (
                entry.afterWorkId !in workIds ||
                    (!entry.dismissed && entry.token !in readyTokens)
                )
        }
        val currentEntry = adEntries.firstOrNull { it.afterWorkId == null }
        val lastShownIndex = adEntries
            .mapNotNull { it.afterWorkId }
            .map { workIds.indexOf(it) }
            .maxOrNull()
        // Example: with minFeedWorksBetweenAds 3 and the last ad after index 2, settling on index
        // 5 gives 5 - 2 = 3 and allows an ad, but index 4 does not.
        val cadenceAllowsAd = settledWorkIndex != null &&
            (lastShownIndex == null || settledWorkIndex - lastShownIndex >= adConfig.minFeedWorksBetweenAds)
        when {
            currentEntry != null &&
                currentEntry.token in readyTokens &&
                cadenceAllowsAd -> {
                currentEntry.countdown =
                    AdVisibleCountdown(adConfig.recommendationLockSeconds * 1_000L)
                currentEntry.afterWorkId = workIds[settledWorkIndex!!]
            }
            currentEntry == null &&
                cadenceAllowsAd -> {
                // Raising the attempt counter first gives each requested token a new number within
                // the ad session.
                val nextAttempt = adAttempt.intValue + 1
                adAttempt.intValue = nextAttempt
                adEntries += RecommendationAdEntry("recommend_${adSession}_$nextAttempt")
            }
        }
    }
}
