/*
 * Derives per-index focus weights and a motion energy from two animated float states.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.State

private class NavigationFocus(
    val head: State<Float>,
    val tail: State<Float>
) {
    fun influence(index: Int): Float {
        val distance = kotlin.math.abs(head.value - index.toFloat())
        // For example, head 0.5 and index 0 give 1 - 0.5/1.15 ≈ 0.565, which squares to about
        // 0.32; any distance of 1.15 or more yields 0.
        return (1f - distance / 1.15f).coerceIn(0f, 1f).let { it * it }
    }

    val energy: Float
        get() = (kotlin.math.abs(head.value - tail.value) * 1.8f).coerceIn(0f, 1f)
}
