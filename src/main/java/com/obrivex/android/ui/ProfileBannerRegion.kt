/*
 * Viewport region as fractions from left/top to right/bottom, clamped to 0..1 when sampled.
 */
package com.obrivex.android.ui

data class ProfileBannerRegion(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
