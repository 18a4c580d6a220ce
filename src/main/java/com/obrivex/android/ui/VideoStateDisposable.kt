/*
 * Effect cleanup that releases the video progress session when the effect is disposed.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

internal class VideoStateDisposable(
    private val videoState: RecommendationVideoState,
) : DisposableEffectResult {
    override fun dispose() {
        videoState.progress.releaseSession()
    }
}
