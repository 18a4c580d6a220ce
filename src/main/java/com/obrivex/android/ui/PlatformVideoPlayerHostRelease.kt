/*
 * On disposal, hands this host's token back to the progress object's host lease; a null progress
 * does nothing.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

class PlatformVideoPlayerHostRelease(
    private val playbackProgress: VideoPlaybackProgress?,
    private val hostToken: Any,
) : DisposableEffectResult {
    override fun dispose() {
        playbackProgress?.hostLease?.release(hostToken)
    }
}
