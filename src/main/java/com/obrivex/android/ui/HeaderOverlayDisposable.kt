/*
 * Effect cleanup that clears a header overlay's binding only while that binding is still this
 * exact instance, so any replacement stays attached.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

private class HeaderOverlayDisposable(
    private val binding: RecommendationHeaderOverlay.Binding?,
    private val headerOverlay: RecommendationHeaderOverlay?,
) : DisposableEffectResult {
    override fun dispose() {
        if (binding != null && headerOverlay != null && headerOverlay.binding === binding) {
            headerOverlay.binding = null
        }
    }
}
