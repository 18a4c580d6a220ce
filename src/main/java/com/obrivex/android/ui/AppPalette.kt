/*
 * Holds the fixed colors shared by the UI; most are literal ARGB values, while accent and green
 * reuse VitalOrange and VitalYellow.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color

object AppPalette {
    /**
     * Values are 0xAARRGGBB, so the leading FF makes each color fully opaque.
     */
    val canvas = Color(0xFFFFFFFF)
    val surface = Color(0xFFFFFFFF)
    val surfaceMuted = Color(0xFFF7F7F7)
    val divider = Color(0xFFE7E7E7)
    val textPrimary = Color(0xFF050806)
    val textSecondary = Color(0xFF72685D)
    val accent = VitalOrange
    val controlContainer = Color(0xFFEFF1F4)
    val onControlContainer = Color(0xFF282C32)
    val accentSoft = Color(0xFFE9EBEF)
    val green = VitalYellow
    val greenSoft = Color(0xFFFFF4C8)
    val pink = Color(0xFFFF4E3B)
    val danger = Color(0xFFE63B35)
    val dangerSoft = Color(0xFFFFE8E3)
}
