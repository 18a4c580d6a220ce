/*
 * Keeps a fullscreen exit handle on screen while allowing up to half of it past an edge, and
 * steers it away from corners.
 */
package com.obrivex.android.ui

import androidx.compose.ui.unit.IntOffset
import kotlin.math.min

internal fun clampFullscreenExitHandle(
    position: IntOffset,
    widthPx: Int,
    heightPx: Int,
    handleSizePx: Int,
): IntOffset {
    // For a 41 px handle, 20 px may hang past the leading edge and 21 px past the trailing edge,
    // so x spans -20 to width-21.
    val leadingOverflow = handleSizePx / 2
    val trailingOverflow = handleSizePx - leadingOverflow
    val maxX = (widthPx - handleSizePx).coerceAtLeast(0)
    val maxY = (heightPx - handleSizePx).coerceAtLeast(0)
    // The corner margin is one handle size, capped at half the free span so the range stays
    // non-empty.
    val shortEdgeMaxX = min(handleSizePx, maxX / 2)
    val shortEdgeMaxY = min(handleSizePx, maxY / 2)
    var clampedX = position.x.coerceIn(
        minimumValue = -leadingOverflow,
        maximumValue = (widthPx - trailingOverflow).coerceAtLeast(-leadingOverflow),
    )
    val clampedY: Int
    // When the handle sits past one edge, keep it away from the corners along the other axis.
    if (clampedX in 0..maxX) {
        clampedY = position.y.coerceIn(
            minimumValue = -leadingOverflow,
            maximumValue = (heightPx - trailingOverflow).coerceAtLeast(-leadingOverflow),
        )
        if (clampedY !in 0..maxY) {
            // When the handle is past the top or bottom, x stays at least the margin from each
            // side.
            clampedX = clampedX.coerceIn(shortEdgeMaxX, maxX - shortEdgeMaxX)
        }
    } else {
        // When x is past a side, y stays fully inside the screen and away from corners.
        clampedY = position.y.coerceIn(shortEdgeMaxY, maxY - shortEdgeMaxY)
    }
    return IntOffset(clampedX, clampedY)
}
