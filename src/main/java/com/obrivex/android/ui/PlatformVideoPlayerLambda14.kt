/*
 * Captures every argument of a video player call so that platformVideoPlayerBody14 can be run
 * again later, with a Composer and an Int supplied only at call time. The two-parameter invoke
 * lets an instance be passed wherever a function taking those two values is expected, and each
 * call reuses the same captured arguments.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class PlatformVideoPlayerLambda14(
    private val modifier: Modifier,
    private val posterUrl: String,
    private val videoUrl: String,
    private val aspectRatio: String,
    private val showOriginal: Boolean,
    private val showPoster: Boolean,
    private val autoPlay: Boolean,
    private val allowFullscreen: Boolean,
    private val muted: Boolean,
    private val isFullscreen: Boolean,
    private val onFullscreenRequest: ((Float) -> Unit)?,
    private val playbackProgress: VideoPlaybackProgress?,
    private val overlayVisible: Boolean,
    private val posterAction: Int,
    private val fullscreenAction: Int,
    private val changed: Int
) : (Any?, Any?) -> Any? {
    /**
     * p1 may be null because it is cast to Composer?, but p2 is cast to a non-null Int, so a null
     * or non-Int second argument throws before the body runs; the captured changed value is passed
     * through unchanged next to it.
     */
    override operator fun invoke(p1: Any?, p2: Any?): Any? = platformVideoPlayerBody14(
                modifier,
                posterUrl,
                videoUrl,
                aspectRatio,
                showOriginal,
                showPoster,
                autoPlay,
                allowFullscreen,
                muted,
                isFullscreen,
                onFullscreenRequest,
                playbackProgress,
                overlayVisible,
                posterAction,
                fullscreenAction,
                changed,
                p1 as Composer?,
                p2 as Int,
            )
}
