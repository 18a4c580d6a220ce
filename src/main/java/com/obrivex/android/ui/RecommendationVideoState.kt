/*
 * Keeps per-video Compose state for a recommendation, with fullscreen and aspect ratio held as
 * observable snapshot state. Mute is passed through to RecommendationAudioState, so every instance
 * reads and writes the same value.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import kotlin.Pair

class RecommendationVideoState(private val mediaKey: Pair<String, String?>) {
    private val fullscreenState = mutableStateOf(false)
    /**
     * Seeded from RecommendationVideoRatios for this media key, so a ratio stored earlier for the
     * same key comes back.
     */
    private val ratioState = mutableFloatStateOf(RecommendationVideoRatios[mediaKey])
    val progress = VideoPlaybackProgress(true)

    var fullscreen: Boolean
        get() = fullscreenState.value
        private set(value) { fullscreenState.value = value }

    var muted: Boolean
        get() = RecommendationAudioState.muted
        set(value) { RecommendationAudioState.muted = value }

    var ratio: Float
        get() = ratioState.floatValue
        private set(value) { ratioState.floatValue = value }

    fun updateRatio(value: Float) {
        // Rejects infinite, NaN, zero and negative values; for example, 0f leaves both the local
        // state and the stored ratio unchanged.
        if (!value.isInfinite() && !value.isNaN() && value > 0f) {
            ratio = value
            RecommendationVideoRatios[mediaKey] = value
        }
    }

    fun changeFullscreen(value: Boolean) {
        if (fullscreen == value) return
        fullscreen = value
    }
}
