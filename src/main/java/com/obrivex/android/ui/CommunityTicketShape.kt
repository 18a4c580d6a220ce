/*
 * Builds a ticket-shaped outline by subtracting four 4.5dp circles from a rectangle with 10dp
 * rounded corners. Two circles sit on a vertical tear line at 35% of the width, at the top edge
 * and at the footer boundary. The other two sit on the left and right edges at that same boundary.
 */
package com.obrivex.android.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class CommunityTicketShape(
    private val footerHeightPx: Float
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val ticket = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(Offset.Zero, size),
                    cornerRadius = CornerRadius(with(density) { 10.dp.toPx() })
                )
            )
        }

        val notchRadius = with(density) { 4.5f.dp.toPx() }
        // Clamped to the shape's height, so a height of 100 with a footer of 30 gives 70, while a
        // footer taller than the shape puts the boundary at the top edge.
        val punchY = (size.height - footerHeightPx).coerceIn(0f, size.height)
        // Circles cut out of the ticket: one pair on the vertical tear line, one pair at the footer edges
        val perforationPunch = listOf(
            Offset(size.width * 0.35f, 0f),
            Offset(size.width * 0.35f, punchY),
            Offset(0f, punchY),
            Offset(size.width, punchY)
        ).fold(Path()) { path, center ->
            path.addOval(
                Rect(
                    left = center.x - notchRadius,
                    top = center.y - notchRadius,
                    right = center.x + notchRadius,
                    bottom = center.y + notchRadius
                )
            )
            // addOval adds to the accumulator itself, so returning it leaves one path holding all
            // four circles.
            path
        }

        // Because each circle is centered on an edge, only the half inside the shape is removed
        // and shows as a notch.
        return Outline.Generic(Path.combine(PathOperation.Difference, ticket, perforationPunch))
    }
}
