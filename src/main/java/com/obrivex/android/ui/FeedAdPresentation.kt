/*
 * Shows an ad countdown as whole seconds, advancing it each frame only while the ad is visible,
 * and builds feed pages that place each ad right after its anchor work.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.withFrameNanos

@Composable
internal fun rememberAdSwipeSeconds(timer: AdVisibleCountdown, visible: Boolean): Int {
    val seconds = remember(timer) {
        // Rounds up, so 1001 ms shows 2 seconds and 0 ms shows 0.
        mutableIntStateOf(((timer.remainingMillis + 999) / 1_000).toInt())
    }
    LaunchedEffect(timer, visible) {
        // Pausing on every key change leaves the countdown stopped while the ad is hidden.
        timer.pause()
        if (!visible) return@LaunchedEffect
        while (timer.remainingMillis > 0) {
            withFrameNanos { timeNanos ->
                seconds.intValue = ((timer.frame(timeNanos) + 999) / 1_000).toInt()
            }
        }
    }
    return seconds.intValue
}

internal fun recommendationFeedPages(
    workIds: List<String>,
    anchors: Map<String, String>,
): List<RecommendationFeedPage> {
    // Inverted so each work id can find its placement; if two placements share one anchor, the
    // later entry wins.
    val placementByAnchorId = anchors.entries.associate { (placementId, anchorId) -> anchorId to placementId }
    return buildList {
        workIds.forEachIndexed { index, workId ->
            add(RecommendationFeedPage(workIndex = index))
            placementByAnchorId[workId]?.let { add(RecommendationFeedPage(adToken = it)) }
        }
    }
}
