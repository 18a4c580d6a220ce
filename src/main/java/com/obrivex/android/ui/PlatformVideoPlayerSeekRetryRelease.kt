/*
 * On disposal, clears the progress object's seek and retry handlers only when they are still this
 * host's exact instances, so handlers set by another host stay in place.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

class PlatformVideoPlayerSeekRetryRelease(
    private val playbackProgress: VideoPlaybackProgress?,
    private val seek: (Float) -> Unit,
    private val retry: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        if (playbackProgress != null && playbackProgress.seekHandler === seek) {
            playbackProgress.isPlaying = false
            playbackProgress.seekHandler = null
            // Position and duration are zeroed unless the native player is kept.
            if (!playbackProgress.retainNativePlayer) playbackProgress.update(0, 0)
        }
        if (playbackProgress != null && playbackProgress.retryHandler === retry) playbackProgress.retryHandler = null
    }
}
