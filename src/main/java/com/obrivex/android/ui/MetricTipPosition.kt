package com.obrivex.android.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the tip bubble directly above the anchor, clamped so it never bleeds off
 * the left/right edge of the screen, and below the anchor only when there is no
 * room above (an anchor near the top of the viewport).
 */
internal class MetricTipPosition(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val centeredX = anchorBounds.center.x - popupContentSize.width / 2
        // Floor at gap keeps the range valid when the popup is wider than the window; it then pins
        // to the left margin.
        val maxX = (windowSize.width - popupContentSize.width - gap).coerceAtLeast(gap)
        val x = centeredX.coerceIn(gap, maxX)

        var y = anchorBounds.top - popupContentSize.height - gap
        // Flipped placement is still clamped below, so on short windows the bubble may overlap the
        // anchor.
        if (y < gap) y = anchorBounds.bottom + gap
        val maxY = (windowSize.height - popupContentSize.height - gap).coerceAtLeast(gap)
        y = y.coerceIn(gap, maxY)

        return IntOffset(x, y)
    }
}
