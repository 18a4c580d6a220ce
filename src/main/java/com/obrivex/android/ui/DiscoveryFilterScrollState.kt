/*
 * Tracks how far a filter area of a given height is collapsed, held in Compose snapshot state so
 * reads trigger recomposition; scroll deltas pass through consume, which clamps the collapse and
 * reports how much it used.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class DiscoveryFilterScrollState {
    private var heightState by mutableFloatStateOf(0f)
    private var collapsedState by mutableFloatStateOf(0f)
    var height: Float
        get() = heightState
        set(value) {
            heightState = value
        }
    var collapsed: Float
        get() = collapsedState
        /**
         * Only consume changes the collapse, so it stays within range.
         */
        private set(value) {
            collapsedState = value
        }

    fun consume(delta: Float): Float {
        val before = collapsed
        // Negative height is coerced to 0 so the range stays valid; e.g. height 100, collapsed 30,
        // delta -100 gives 100 and returns -70.
        collapsed = (before - delta).coerceIn(0f, height.coerceAtLeast(0f))
        return before - collapsed
    }
}
