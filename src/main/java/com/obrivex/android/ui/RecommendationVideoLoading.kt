/*
 * Waits before mounting a video for the settled page, and picks up to two prefetch URLs.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

@Composable
fun rememberRecommendationVideoPage(page: Int, scrolling: Boolean, enabled: Boolean): Int? {
    val mounted = remember { mutableStateOf<Int?>(null) }
    // A key change cancels any pending 80 ms delay, so a page mounts only after scrolling stops.
    LaunchedEffect(page, scrolling, enabled) {
        when {
            !enabled -> mounted.value = null
            scrolling -> Unit
            mounted.value == page -> Unit
            else -> { delay(80); mounted.value = page }
        }
    }
    // Gives null while an older page is still mounted, e.g. page 3 with 2 mounted.
    return mounted.value.takeIf { enabled && it == page }
}
/**
 * Keeps the first two distinct https URLs, other than current, in order.
 */
fun recommendationPrefetchCandidates(current: String, candidates: List<String>): List<String> =
    candidates.asSequence().filter { it.startsWith("https://") && it != current }.distinct().take(2).toList()
