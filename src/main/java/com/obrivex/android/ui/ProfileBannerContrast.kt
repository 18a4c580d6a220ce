/*
 * Decides whether text over a profile banner should be light. sampleProfileBannerBitmap first
 * shrinks the banner image into a small grid of ARGB values. profileBannerRegionNeedsLightText
 * then maps a fractional region of the on-screen viewport back onto that grid, as the banner is
 * drawn there. It averages the relative luminance of a fixed lattice of samples and compares two
 * contrast ratios. channelLuminance supplies each linearized channel value.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

fun sampleProfileBannerBitmap(image: ImageBitmap): ProfileBannerPixels {
    val maxDimension = 96f
    // Downscale so the longer side is at most maxDimension, never upscale.
    val scale = min(1f, maxDimension / max(image.width, image.height))
    // coerceAtLeast(1) keeps a very thin image, such as 1000x5 giving 0.48 rows, from producing an
    // empty grid.
    val width = (image.width * scale).toInt().coerceAtLeast(1)
    val height = (image.height * scale).toInt().coerceAtLeast(1)
    val pixels = image.toPixelMap()
    val values = IntArray(width * height)
    repeat(values.size) { index ->
        val x = index % width
        val y = index / width
        // Sample the center of each target cell in the source image.
        val sourceX = ((x + 0.5f) * image.width / width).toInt().coerceAtMost(image.width - 1)
        val sourceY = ((y + 0.5f) * image.height / height).toInt().coerceAtMost(image.height - 1)
        values[index] = pixels[sourceX, sourceY].toArgb()
    }
    return ProfileBannerPixels(width = width, height = height, argb = values)
}

fun profileBannerRegionNeedsLightText(
    pixels: ProfileBannerPixels,
    viewportWidth: Float,
    viewportHeight: Float,
    region: ProfileBannerRegion,
): Boolean {
    // A non-positive viewport returns false, meaning dark text.
    if (viewportWidth <= 0f || viewportHeight <= 0f) return false
    // The banner is drawn center-cropped to fill the viewport.
    val coverScale = max(viewportWidth / pixels.width, viewportHeight / pixels.height)
    val offsetX = (pixels.width * coverScale - viewportWidth) / 2f
    val offsetY = (pixels.height * coverScale - viewportHeight) / 2f
    // A 24 by 12 lattice of cell centers across the region gives 288 readings to average.
    val columns = 24
    val rows = 12
    var total = 0.0
    repeat(rows) { row ->
        repeat(columns) { column ->
            val normalizedX = region.left + (column + 0.5f) / columns * (region.right - region.left)
            val normalizedY = region.top + (row + 0.5f) / rows * (region.bottom - region.top)
            val viewportX = normalizedX.coerceIn(0f, 1f) * viewportWidth
            val viewportY = normalizedY.coerceIn(0f, 1f) * viewportHeight
            val sourceX = ((viewportX + offsetX) / coverScale)
                .toInt()
                .coerceIn(0, pixels.width - 1)
            val sourceY = ((viewportY + offsetY) / coverScale)
                .toInt()
                .coerceIn(0, pixels.height - 1)
            val argb = pixels.argb[sourceY * pixels.width + sourceX]
            val alpha = (argb ushr 24 and 0xFF) / 255.0
            val red = channelLuminance(argb, alpha, 16)
            val green = channelLuminance(argb, alpha, 8)
            val blue = channelLuminance(argb, alpha, 0)
            // Standard relative luminance weights for linear sRGB channels.
            total += 0.2126 * red + 0.7152 * green + 0.0722 * blue
        }
    }
    val luminance = total / (columns * rows)
    // Compare the contrast ratio of white text against that of dark text.
    val whiteContrast = 1.05 / (luminance + 0.05)
    val blackContrast = (luminance + 0.05) / 0.061700000000000005
    return whiteContrast > blackContrast
}

// Linearized sRGB channel, with transparency composited over white.
private fun channelLuminance(argb: Int, alpha: Double, shift: Int): Double {
    // A fully transparent pixel becomes 1.0 in every channel and reads as white.
    val channel = ((argb ushr shift and 0xFF) / 255.0) * alpha + (1.0 - alpha)
    return if (channel <= 0.04045) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)
}
