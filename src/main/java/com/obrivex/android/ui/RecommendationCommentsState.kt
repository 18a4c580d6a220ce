package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * While dragging, the sheet follows [dragFraction]; once released, that fraction
 * becomes [releaseFrom] so the settle starts where the drag ended.
 */
class RecommendationCommentsState {
    var expanded: Boolean by mutableStateOf(false)

    var preferredFeedHeight: Dp by mutableStateOf(PreferredFeedHeight)

    var dismiss: () -> Unit = {}
    var dragFraction: Float? by mutableStateOf(null)
    var releaseFrom: Float? by mutableStateOf(null)

    /** The visible sheet height fraction. */
    var displayedFraction: Float = 1f
    var viewportHeight: Float = 1f

    /**
     * Converts pixels to a sheet fraction, starting from the displayed fraction if no drag is
     * active. With viewport 1000 and 0.5 shown, a 200px drag gives 0.7. The divisor is at least 1
     * so an unmeasured viewport cannot divide by zero.
     */
    fun dragBy(pixels: Float) {
        dragFraction = ((dragFraction ?: displayedFraction) + pixels / viewportHeight.coerceAtLeast(1f))
            .coerceIn(0f, 1f)
    }

    fun finishDrag() {
        // Stays null when no drag happened since the last release.
        releaseFrom = dragFraction
        dragFraction = null
    }

    private companion object {
        val PreferredFeedHeight = 440.dp
    }
}
