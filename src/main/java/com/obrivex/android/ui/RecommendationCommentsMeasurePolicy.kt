package com.obrivex.android.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/** Splits the available height between the feed (top, sized by [fraction]) and
 * the comments below it. A fully collapsed feed is still measured at the
 * [compact] height (at least 1px) but not placed. */
class RecommendationCommentsMeasurePolicy(
    private val fraction: Float,
    private val compact: Float,
) : MeasurePolicy {
    override fun MeasureScope.measure(children: List<Measurable>, constraints: Constraints): MeasureResult {
        val totalHeight = constraints.maxHeight
        val maxWidth = constraints.maxWidth
        // Example: 1000px tall at fraction 0.35 gives feed 350px and comments 650px.
        val feedHeight = (totalHeight * fraction).roundToInt().coerceIn(0, totalHeight)
        val commentsHeight = totalHeight - feedHeight
        val compactPx = compact.roundToInt()

        // The feed is always measured, at least 1px tall, even when collapsed to zero height.
        val feedPlaceable = children[0].measure(
            Constraints.fixed(maxWidth, if (feedHeight > 0) feedHeight else compactPx.coerceAtLeast(1)),
        )
        // The comments child is optional.
        val commentsPlaceable = children.getOrNull(1)?.measure(
            Constraints.fixed(maxWidth, commentsHeight.coerceAtLeast(1)),
        )

        return layout(maxWidth, totalHeight) {
            // Zero-height children are measured but never placed.
            if (feedHeight > 0) feedPlaceable.placeRelative(0, 0)
            if (commentsHeight > 0 && commentsPlaceable != null) {
                commentsPlaceable.placeRelative(0, feedHeight)
            }
        }
    }
}
