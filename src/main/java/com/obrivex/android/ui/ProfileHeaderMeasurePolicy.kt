/*
 * Positions a profile header row: copy text starts to the right of a square avatar, the trailing
 * content sits against the right edge, and both are vertically centered inside 8dp padding.
 * Trailing content is measured first so the copy block can take a fixed width from whatever room
 * is left, and the avatar is measured as an exact square.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Lays out the header row: measurables are [copy, trailing, avatar].
internal class ProfileHeaderMeasurePolicy(
    private val avatarSize: Dp,
    private val trailingContent: (@Composable RowScope.() -> Unit)?
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val horizontalPadding = 20.dp.roundToPx()
        val trailingPadding = 18.dp.roundToPx()
        val avatarSizePx = avatarSize.roundToPx()
        val nameStart = horizontalPadding + avatarSizePx + 10.dp.roundToPx()
        // Room shared by copy and trailing content; e.g. at 1px per dp with maxWidth 360 and a
        // 40dp avatar, 360 − 70 − 18 = 272.
        val copyWidth = (constraints.maxWidth - nameStart - trailingPadding).coerceAtLeast(0)
        val trailingGap = if (trailingContent != null) 6.dp.roundToPx() else 0
        // Must run before the copy is measured, because the copy's width is what trailing content
        // leaves over.
        val trailingPlaceable = measurables[1].measure(Constraints(maxWidth = copyWidth))
        val copyPlaceable = measurables[0].measure(
            Constraints.fixedWidth(
                (copyWidth - trailingPlaceable.width - trailingGap).coerceAtLeast(0)
            )
        )
        val avatarPlaceable = measurables[2].measure(
            Constraints.fixed(
                width = avatarSizePx,
                height = avatarSizePx
            )
        )

        val headerHeight = maxOf(copyPlaceable.height, trailingPlaceable.height)
        val verticalPadding = 8.dp.roundToPx()
        val totalHeight = headerHeight + (verticalPadding * 2)
        // Centers the shorter of copy and trailing content within headerHeight; integer division
        // rounds odd slack downward.
        val nameTop = verticalPadding + ((headerHeight - copyPlaceable.height) / 2)
        val peekTop = verticalPadding + ((headerHeight - trailingPlaceable.height) / 2)
        // The avatar's bottom sits slightly below the bottom of the copy block.
        val avatarTop = nameTop + copyPlaceable.height + 4.dp.roundToPx() - avatarPlaceable.height

        return layout(constraints.maxWidth, totalHeight) {
            copyPlaceable.placeRelative(nameStart, nameTop)
            // Right-aligned, inset by trailingPadding.
            trailingPlaceable.placeRelative(
                constraints.maxWidth - trailingPadding - trailingPlaceable.width,
                peekTop
            )
            avatarPlaceable.placeRelative(horizontalPadding, avatarTop)
        }
    }
}
