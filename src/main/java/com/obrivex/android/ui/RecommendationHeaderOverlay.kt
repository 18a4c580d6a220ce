/*
 * Holds an optional binding for alpha and pulses; without a binding, alpha reads 1f and pulse does
 * nothing.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class RecommendationHeaderOverlay {
    var binding by mutableStateOf<Binding?>(null)
    val alpha: Float get() = binding?.alpha?.value ?: 1f
    fun pulse() = binding?.interactions?.pulse() ?: Unit
    class Binding(val alpha: State<Float>, val interactions: RecommendationOverlayInteractions)
}
