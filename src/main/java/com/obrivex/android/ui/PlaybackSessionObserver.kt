/*
 * Keeps a progress object's playing flag and position in step with an ExoPlayer for as long as the
 * calling scope runs.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.snapshotFlow
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CoroutineScope.observePlaybackSession(
    progress: VideoPlaybackProgress,
    player: ExoPlayer,
    playbackProgress: VideoPlaybackProgress?,
    hostToken: Any,
) {
    // Seeds the flag from the player so the first collected value reflects its real state.
    progress.isPlaying = player.isPlaying
    // While playing, refresh the position every 250 ms as long as this host owns the session.
    snapshotFlow { progress.isPlaying }.collectLatest { isPlaying ->
        while (true) {
            if (ownsSession(playbackProgress, hostToken, player)) progress.update(player.currentPosition, player.duration)
            // When paused or no longer owning, the loop exits after one final update;
            // collectLatest restarts it on each isPlaying change, and because snapshotFlow never
            // completes, this suspends until the scope is cancelled.
            if (!isPlaying || !ownsSession(playbackProgress, hostToken, player)) break
            delay(250)
        }
    }
}
