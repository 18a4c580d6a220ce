/*
 * Holds Compose-observable playback state for one video, including the progress fraction,
 * duration, playing and error flags, and the seek and retry handlers a player installs. Seeking
 * goes through seekToFraction, which passes milliseconds to the installed handler and updates
 * progress right away. releaseSession clears all of this state and runs the stored release
 * callback last.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class VideoPlaybackProgress(
    internal val retainNativePlayer: Boolean = false,
) {
    internal var prefetchUrls by mutableStateOf(emptyList<String>())
    internal val hostLease = VideoHostLease()
    var fraction by mutableFloatStateOf(0f)
        private set
    var durationMillis by mutableLongStateOf(0L)
        private set
    internal var seekHandler by mutableStateOf<((Long) -> Unit)?>(null)
    internal var retryHandler by mutableStateOf<(() -> Unit)?>(null)
    internal var errorMessage by mutableStateOf<String?>(null)
    internal var isPlaying by mutableStateOf(false)
    internal var nativePlayer: Any? = null
    internal var nativePlayerUrl: String? = null
    internal var releaseNativePlayer: (() -> Unit)? = null

    fun seekToFraction(value: Float): Boolean {
        val handler = seekHandler ?: return false
        // Without a positive duration or a finite value there is no target, so the handler is not
        // called.
        if (durationMillis <= 0L || value.isNaN() || value.isInfinite()) return false
        // Values outside 0..1 are clamped first, so a duration of 60000 and a value of 0.25 give
        // 15000.
        val targetMillis = (durationMillis.toDouble() * value.coerceIn(0f, 1f)).toLong()
        handler(targetMillis)
        update(position = targetMillis, duration = durationMillis)
        return true
    }

    internal fun releaseSession() {
        // The callback is captured before the field is nulled, so it still runs after the state
        // has been reset.
        val release = releaseNativePlayer
        hostLease.invalidate()
        releaseNativePlayer = null
        nativePlayer = null
        nativePlayerUrl = null
        seekHandler = null
        retryHandler = null
        errorMessage = null
        isPlaying = false
        update(position = 0L, duration = 0L)
        release?.invoke()
    }

    fun update(position: Long, duration: Long) {
        this.durationMillis = duration.coerceAtLeast(0L)
        // A position of 30000 out of 120000 gives 0.25, while a negative position or non-positive
        // duration gives 0.
        fraction = if (duration > 0L && position >= 0L) {
            (position.toDouble() / duration.toDouble()).toFloat().coerceIn(0f, 1f)
        } else {
            0f
        }
    }
}
