/*
 * Picks an artwork period from the device's local hour and keeps it current in Compose.
 * rememberMoreArtworkPeriod re-reads the clock every second while the app is in the foreground and
 * LocalVideoPlaybackEnabled is true. Otherwise it reads the clock once when that state changes and
 * holds the value.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.platform.deviceLocalHour
import com.obrivex.android.platform.nowEpochMillis
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * For example, hour 15 gives Morning, 16 gives Dusk and 4 gives Night; any hour outside 0..23 also
 * falls to Night.
 */
fun moreArtworkPeriodForHour(hour: Int): MoreArtworkPeriod =
    when {
        // 05:00-15:59 is morning; 16:00-18:59 is dusk.
        hour in 5..15 -> MoreArtworkPeriod.Morning
        hour in 16..18 -> MoreArtworkPeriod.Dusk
        // 19:00-04:59 is night.
        else -> MoreArtworkPeriod.Night
    }

fun rankingArtworkForHour(hour: Int): String =
    moreArtworkPeriodForHour(hour).ranking

private fun currentArtworkPeriod(): MoreArtworkPeriod =
    moreArtworkPeriodForHour(deviceLocalHour(nowEpochMillis()))

@Composable
fun rememberMoreArtworkPeriod(): MoreArtworkPeriod {
    // Foreground liveness is in the effect key so the clock stops when the app leaves the foreground.
    val foreground by appForegroundState().collectAsState()
    val listingAlive = foreground && LocalVideoPlaybackEnabled.current
    // Keyed on listingAlive, so each switch re-reads the clock at once rather than showing a stale
    // period.
    val period = remember(listingAlive) { mutableStateOf(currentArtworkPeriod()) }

    LaunchedEffect(listingAlive) {
        if (!listingAlive) return@LaunchedEffect
        while (isActive) {
            period.value = currentArtworkPeriod()
            // Writing an equal enum value does not recompose under the default state policy, so
            // most ticks only read the clock.
            delay(1_000)
        }
    }
    return period.value
}

@Composable
fun rememberRankingArtwork(): String = rememberMoreArtworkPeriod().ranking
