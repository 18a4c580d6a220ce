package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun RecommendationVideoPrefetch(player: ExoPlayer, urls: List<String>, enabled: Boolean) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Changing any key restarts this effect and cancels a prefetch that is still running.
    LaunchedEffect(player, urls, enabled, lifecycle) {
        val current = player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        val work = recommendationPrefetchCandidates(current, urls)
        if (!enabled || work.isEmpty()) return@LaunchedEffect
        // When the lifecycle leaves RESUMED, this block is cancelled. When it resumes, the block
        // reruns with its state reset, so unfinished work starts over.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            var complete = false; var prefetch: Job? = null
            try {
                delay(350)
            // Prefetch only while playback is running with enough buffered ahead; pause it otherwise.
            while (isActive && !complete) {
                if (player.isPlaying && player.totalBufferedDuration >= 3_000) {
                    // The prefetch is only marked complete after it returns normally. A cancelled
                    // prefetch is launched again on the next pass where playback qualifies.
                    if (prefetch == null) prefetch = launch { RecommendationVideoCache.prefetch(context, work); complete = true }
                } else { prefetch?.cancel(); prefetch = null }
                delay(200)
            }
            } finally { prefetch?.cancel() } }
    }
}
