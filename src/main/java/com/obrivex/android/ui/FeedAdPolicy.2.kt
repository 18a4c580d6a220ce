package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import kotlinx.coroutines.delay

@Composable
internal fun RecommendationPreviewVisibility(id: String?, active: Boolean) {
    // Restarts whenever id or active changes, so previewVisible fires again each time either
    // changes while active with a non-null id.
    LaunchedEffect(id, active) {
        if (active && id != null) FeedAds.policy.previewVisible(id)
    }
}

@Composable
internal fun FeedAdForegroundTime(active: Boolean) {
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // Loops until active turns false or the call leaves composition; a partial second at
        // cancellation is never reported.
        while (true) {
            delay(1_000)
            FeedAds.policy.foregroundTick(1_000)
        }
    }
}

@Composable
internal fun FeedAdWorkVisibility(ids: List<String>, active: Boolean) {
    val rules = FeedAds.policy.config.discovery
    ids.distinct().forEach { id ->
        key(id) {
            LaunchedEffect(id, active, rules.enabled, rules.qualifiedWorkSeconds) {
                if (!active || !rules.enabled) return@LaunchedEffect
                // Leaving or deactivating before the delay ends cancels it, so shorter views never
                // count.
                delay(rules.qualifiedWorkSeconds * 1_000L)
                FeedAds.policy.workVisible(id)
            }
        }
    }
}

// Maps a pager page to its work index; the ad page itself has none.
internal fun feedWorkIndex(page: Int, adIndex: Int?): Int? = when {
    // With adIndex 2, pages 0 and 1 map to 0 and 1, and page 3 maps to 2.
    adIndex == null || page < adIndex -> page
    page == adIndex -> null
    else -> page - 1
}
