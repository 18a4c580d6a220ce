package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

/**
 * The callback takes playbackKey first, then the bounds; null means no bounds.
 */
internal class BoundsDisposable(
    private val onBoundsChanged: (String, Rect?) -> Unit,
    private val playbackKey: String
) : DisposableEffectResult {
    // Clears the reported bounds for this key when the effect leaves composition.
    override fun dispose() {
        onBoundsChanged(playbackKey, null)
    }
}
