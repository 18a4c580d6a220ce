/*
 * Draws a Material Play or Download vector cropped to its visible glyph, so the action icon takes
 * only the glyph's area instead of the padded square. The icon is painted at 22dp per 24 viewport
 * units and shifted so that the glyph's top-left corner lands at the canvas origin.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp

@Composable
internal fun WorkDetailActionIcon(download: Boolean = false) {
    val icon = if (download) Icons.Filled.Download else Icons.Filled.PlayArrow
    val painter = rememberVectorPainter(icon)
    // The content color is read here in composable scope, because the Canvas draw block cannot
    // read composition locals.
    val color = LocalContentColor.current
    // Glyph bounds inside the 24-unit icon viewport; the canvas is cropped to them.
    val left = if (download) 5f else 8f
    val top = if (download) 3f else 5f
    val right = if (download) 19f else 19f
    val bottom = if (download) 21f else 19f
    // For example, play spans 11×14 units, giving about 10.08dp × 12.83dp, and download spans
    // 14×18 units, giving about 12.83dp × 16.5dp.
    Canvas(
        modifier = Modifier.size(
            width = ((right - left) * 22f / 24f).dp,
            height = ((bottom - top) * 22f / 24f).dp,
        ),
    ) {
        // This uses the same 22/24 ratio as the dp sizing above, in pixels, so the crop lines up
        // at any screen density.
        val scale = 22.dp.toPx() / 24f
        translate(left = -left * scale, top = -top * scale) {
            with(painter) {
                draw(
                    size = Size(24f * scale, 24f * scale),
                    colorFilter = ColorFilter.tint(color),
                )
            }
        }
    }
}
