/*
 * Sizes and animates a short count label. recommendationMetricWidth picks a column width from the
 * given labels plus fixed sample strings, and never returns less than RecommendationSizing.touch.
 * RecommendationCountText keeps its own displayedText, which trails text: on a change it fades the
 * old string out, swaps it, then fades in while sliding up. With immediate it swaps at once and
 * only slides. The font shrinks so both strings fit, and the label is hidden from accessibility
 * semantics.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun recommendationMetricWidth(labels: List<String>): Dp {
    // The samples keep the width steady as counts grow, and keep maxOf from throwing when labels
    // is empty.
    val longestWidth = (labels + listOf("888W+", "999W+", "8.8K+", "9.9K+", "—"))
        .maxOf { recommendationTextWidth(it, RecommendationSizing.count) }
    // Widths are in dp, so a widest string of 30 gives 38, raised to touch if that is larger.
    return (longestWidth + 8.dp).coerceAtLeast(RecommendationSizing.touch)
}

@Composable
fun RecommendationCountText(
    text: String,
    color: Color,
    immediate: Boolean = false,
) {
    // The old text stays visible until the fade-out ends.
    var displayedText by remember { mutableStateOf(text) }
    val alpha = remember { Animatable(1f) }
    val lift = remember { Animatable(0f) }

    // A new key cancels a running animation partway through.
    LaunchedEffect(text, immediate) {
        if (immediate) {
            alpha.snapTo(1f)
            if (displayedText == text) {
                lift.snapTo(0f)
                return@LaunchedEffect
            }
            displayedText = text
            lift.snapTo(0.12f)
            lift.animateTo(0f, tween(140))
            return@LaunchedEffect
        }
        // This returns only when fully settled, so an interrupted fade-in with unchanged text
        // resumes from its current values.
        if (displayedText == text && alpha.value == 1f && lift.value == 0f) return@LaunchedEffect
        if (displayedText != text) {
            alpha.animateTo(0f, tween(70))
            displayedText = text
            lift.snapTo(0.18f)
        }
        // Waits for both launches, so the fade and the slide run together.
        coroutineScope {
            launch { alpha.animateTo(1f, tween(140)) }
            launch { lift.animateTo(0f, tween(140)) }
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(with(LocalDensity.current) { RecommendationSizing.count.lineHeight.toDp() })
            .clipToBounds()
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // The wider string is used so the size does not jump at the swap.
        val measuredWidth = maxOf(
            recommendationTextWidth(text, RecommendationSizing.count),
            recommendationTextWidth(displayedText, RecommendationSizing.count),
        )
        // Shrink the font so the wider of the new and displayed text fits the available width.
        val scale = if (measuredWidth > 0.dp) (maxWidth / measuredWidth).coerceIn(0.1f, 1f) else 1f
        Text(
            text = if (immediate) text else displayedText,
            modifier = Modifier.graphicsLayer {
                this.alpha = alpha.value
                // The offset is a fraction of the height: at height 20 and lift 0.18, the text
                // sits 3.6 lower.
                translationY = size.height * lift.value
            },
            color = color,
            style = RecommendationSizing.count.copy(fontSize = RecommendationSizing.count.fontSize * scale),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
        )
    }
}
