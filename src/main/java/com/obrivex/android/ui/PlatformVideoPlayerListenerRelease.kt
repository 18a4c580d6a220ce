/*
 * Tears down the player effect: the listener is removed first so no callbacks write state during
 * teardown, then the player is released unless progress asks to retain it; a null progress always
 * releases.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlatformVideoPlayerListenerRelease(
    private val exoPlayer: ExoPlayer,
    private val listener: PlatformVideoPlayerListener,
    private val playbackProgress: VideoPlaybackProgress?,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        if (playbackProgress?.retainNativePlayer != true) {
            exoPlayer.release()
        }
    }
}
