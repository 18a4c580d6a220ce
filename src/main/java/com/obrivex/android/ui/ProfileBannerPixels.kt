/*
 * Downscaled banner grid: row-major ARGB values, indexed as y * width + x.
 */
package com.obrivex.android.ui

data class ProfileBannerPixels(
    val width: Int,
    val height: Int,
    val argb: IntArray,
)
