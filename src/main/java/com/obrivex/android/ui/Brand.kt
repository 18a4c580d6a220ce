/*
 * Holds the app's shared colours and brushes; violet, blue, cyan and green are aliases that
 * resolve to orange or yellow.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Brand {
    val ink = Color(0xFF050806)
    val orange = Color(0xFFFF9C00)
    val yellow = Color(0xFFFFD000)
    val violet = orange
    val blue = violet
    val cyan = yellow
    val green = cyan
    val pink = Color(0xFFFF4E3B)
    val amber = Color(0xFFFFD84D)
    /**
     * Both stops share one colour, so these gradients, like the brushes below, paint a solid fill.
     */
    val gradient = listOf(blue, blue)
    val gradientWarm = listOf(pink, pink)
    val verticalBrush = Brush.verticalGradient(
        0f to blue,
        1f to blue,
    )
    fun brush(angle: Float = 0f): Brush = Brush.linearGradient(0f to orange, 1f to orange)
    val cardLight = Color(0xFFFFFFFF)
    val cardDark = Color(0xD91B2A34)
    val glassPanel = Color(0xF7FFFFFF)
    val glassCard = Color(0xFAFFFFFF)
}
