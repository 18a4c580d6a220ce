package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws one artwork inside a square box of side `size`, with the icon scaled to 82% of the box.
 * With the default 38.dp the icon is about 31.16.dp, which leaves a thin margin where the
 * highlight background shows.
 */
@Composable
fun LineFeatureIcon(
    artwork: LineFeatureArtwork,
    size: Dp = 38.dp,
    modifier: Modifier = Modifier,
    highlight: Boolean = false
) {
    // Highlighting only applies to Competition and Announcement. Passing highlight = true for any
    // other artwork renders exactly the same as false, with no background and the default colours.
    val contextHighlight = highlight && (artwork == LineFeatureArtwork.Competition || artwork == LineFeatureArtwork.Announcement)
    // The vector is cached per artwork and effective highlight, so a recomposition with the same
    // pair reuses it. Size and modifier are left out of the keys because the vector is resolution
    // independent and Icon scales it.
    val vector = remember(artwork, contextHighlight) { featureVector(artwork, contextHighlight) }
    // The caller's modifier comes first in the chain, so any size constraint it sets bounds this
    // size. Clip comes before background so the fill takes the AppCorners.control shape instead of
    // the full square.
    Box(
        modifier = modifier
            .size(size)
            .clip(AppCorners.control)
            .background(if (contextHighlight) Color(0xFFFF9700) else Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        // A null contentDescription means accessibility services do not announce the icon.
        // Color.Unspecified stops Icon from applying a tint, so the per-path colours chosen in
        // featureVector stay visible.
        Icon(vector, null, Modifier.size(size * 0.82f), tint = Color.Unspecified)
    }
}

/**
 * Builds the vector for one artwork. `emphasized` only changes the two colours below, never the
 * geometry.
 */
private fun featureVector(artwork: LineFeatureArtwork, emphasized: Boolean): ImageVector {
    // When emphasized, stroke and accent are both white, so accent details merge with the outline
    // and the whole drawing reads against the highlight background.
    val stroke = if (emphasized) Color.White else Color(0xFF25282B)
    val accent = if (emphasized) Color.White else Color(0xFFFF8A00)

    // The name includes the artwork and the state, so each pair gets its own name. Default size
    // and viewport are both 32, so path coordinates are in 0..32 units before Icon rescales them.
    return ImageVector.Builder("Feature${artwork.name}${if (emphasized) "Active" else "Default"}", 32.dp, 32.dp, 32f, 32f).apply {
        when (artwork) {
            LineFeatureArtwork.Community -> {
                line(stroke) {
                    // The two relative arcs of radius 4 go from (20,10) to (12,10) and back, which
                    // traces a full circle centred at (16,10). Splitting it in two is required
                    // because an SVG-style arc whose end point equals its start draws nothing.
                    moveTo(20f, 10f); arcToRelative(4f, 4f, 0f, true, true, -8f, 0f); arcToRelative(4f, 4f, 0f, true, true, 8f, 0f)
                    // close() joins (24,27) back to (8,27), sealing the shape along its bottom
                    // edge.
                    moveTo(8f, 27f); lineTo(8f, 24f); curveTo(8f, 17f, 24f, 17f, 24f, 24f); lineTo(24f, 27f); close()
                    moveTo(7f, 7f); curveTo(2f, 7f, 2f, 15f, 7f, 15f); moveTo(5f, 19f); curveTo(2f, 20f, 2f, 22f, 2f, 25f)
                    moveTo(25f, 7f); curveTo(30f, 7f, 30f, 15f, 25f, 15f); moveTo(27f, 19f); curveTo(30f, 20f, 30f, 22f, 30f, 25f)
                }
            }
            LineFeatureArtwork.Ranking -> {
                line(stroke) {
                    moveTo(9f, 4f); lineTo(23f, 4f); lineTo(23f, 13f); curveTo(23f, 23f, 9f, 23f, 9f, 13f); close()
                    moveTo(9f, 7f); lineTo(4f, 7f); lineTo(4f, 12f); curveTo(4f, 16f, 6f, 18f, 10f, 18f)
                    moveTo(23f, 7f); lineTo(28f, 7f); lineTo(28f, 12f); curveTo(28f, 16f, 26f, 18f, 22f, 18f)
                    moveTo(16f, 21f); lineTo(16f, 28f); moveTo(10f, 29f); lineTo(22f, 29f)
                }
            }
            LineFeatureArtwork.Cloud -> {
                line(stroke) {
                    moveTo(9f, 26f); lineTo(25f, 26f); curveTo(33f, 26f, 32f, 14f, 25f, 14f)
                    // close() returns to the start at (9,26). Some control points here, such as
                    // -1f and 33f, lie just outside the 0..32 viewport.
                    curveTo(24f, 3f, 9f, 3f, 7f, 15f); curveTo(-1f, 15f, 0f, 26f, 9f, 26f); close()
                }
            }
            LineFeatureArtwork.More -> {
                // For each x in 6, 16 and 26, the path starts at x+1.5 and draws two radius-1.5
                // arcs, giving a small circle centred at (x,16). For example, x = 6 starts at 7.5,
                // arcs to 4.5 and returns.
                line(stroke) { listOf(6f, 16f, 26f).forEach { x -> moveTo(x + 1.5f, 16f); arcToRelative(1.5f, 1.5f, 0f, true, true, -3f, 0f); arcToRelative(1.5f, 1.5f, 0f, true, true, 3f, 0f) } }
            }
            LineFeatureArtwork.About -> {
                line(stroke) {
                    // Same two-arc technique with radius 13: it starts at (29,16), giving a circle
                    // centred at (16,16).
                    moveTo(29f, 16f); arcToRelative(13f, 13f, 0f, true, true, -26f, 0f); arcToRelative(13f, 13f, 0f, true, true, 26f, 0f)
                    // The 0.2-unit segment from (16,9) to (16,9.2) renders as a round dot about
                    // one stroke width wide, because of the round cap set in line().
                    moveTo(16f, 14f); lineTo(16f, 23f); moveTo(16f, 9f); lineTo(16f, 9.2f)
                }
            }
            LineFeatureArtwork.Bell -> {
                line(stroke) {
                    moveTo(7f, 14f); curveTo(7f, 3f, 25f, 3f, 25f, 14f); lineTo(25f, 20f); lineTo(28f, 24f); lineTo(4f, 24f); lineTo(7f, 20f); close()
                    moveTo(16f, 3f); lineTo(16f, 5.5f); moveTo(12.5f, 28f); curveTo(14f, 30f, 18f, 30f, 19.5f, 28f)
                }
            }
            LineFeatureArtwork.Settings -> {
                line(stroke) {
                    moveTo(13f, 3f); lineTo(19f, 3f); lineTo(20f, 7f); lineTo(23f, 9f); lineTo(27f, 8f); lineTo(30f, 13f); lineTo(27f, 16f); lineTo(27f, 19f)
                    lineTo(29f, 22f); lineTo(26f, 27f); lineTo(22f, 26f); lineTo(19f, 28f); lineTo(18f, 31f); lineTo(13f, 31f); lineTo(12f, 27f); lineTo(9f, 25f)
                    lineTo(5f, 26f); lineTo(2f, 21f); lineTo(5f, 18f); lineTo(5f, 15f); lineTo(2f, 12f); lineTo(5f, 7f); lineTo(9f, 8f); lineTo(12f, 6f); close()
                    // Two radius-5 arcs from (21,17) draw a circle centred at (16,17), inside the
                    // polygon closed just above.
                    moveTo(21f, 17f); arcToRelative(5f, 5f, 0f, true, true, -10f, 0f); arcToRelative(5f, 5f, 0f, true, true, 10f, 0f)
                }
            }
            LineFeatureArtwork.Creator -> {
                line(stroke) {
                    moveTo(4f, 20f); lineTo(19f, 5f); curveTo(20.8f, 3.2f, 22.4f, 3.2f, 24.2f, 5f); lineTo(27f, 7.8f); curveTo(28.8f, 9.6f, 28.8f, 11.2f, 27f, 13f)
                    lineTo(12f, 28f); lineTo(2f, 30f); close(); moveTo(16f, 8f); lineTo(24f, 16f); moveTo(4f, 20f); lineTo(12f, 28f)
                }
                // Fill only, no stroke, in the accent colour. This path is added after the
                // outline, so it paints on top of it.
                path(fill = SolidColor(accent)) {
                    moveTo(25f, 20f); curveTo(26f, 24f, 26f, 24f, 30f, 25f); curveTo(26f, 26f, 26f, 26f, 25f, 30f)
                    curveTo(24f, 26f, 24f, 26f, 20f, 25f); curveTo(24f, 24f, 24f, 24f, 25f, 20f); close()
                }
            }
            LineFeatureArtwork.Competition -> {
                line(stroke) {
                    moveTo(9f, 4f); lineTo(23f, 4f); curveTo(24.4f, 4f, 25f, 4.7f, 24.9f, 6f); lineTo(24f, 15f); curveTo(23.6f, 20f, 20.5f, 23f, 16f, 23f)
                    curveTo(11.5f, 23f, 8.4f, 20f, 8f, 15f); lineTo(7.1f, 6f); curveTo(7f, 4.7f, 7.6f, 4f, 9f, 4f); close()
                    moveTo(7f, 7f); lineTo(4.5f, 7f); curveTo(3f, 7f, 2.6f, 7.8f, 2.7f, 9.2f); lineTo(3f, 13f); curveTo(3.4f, 17f, 5.5f, 19f, 9.5f, 19f)
                    moveTo(25f, 7f); lineTo(27.5f, 7f); curveTo(29f, 7f, 29.4f, 7.8f, 29.3f, 9.2f); lineTo(29f, 13f); curveTo(28.6f, 17f, 26.5f, 19f, 22.5f, 19f)
                    moveTo(14f, 23f); lineTo(14f, 25.5f); curveTo(14f, 27f, 12.7f, 27.3f, 11.2f, 27.7f); curveTo(9.5f, 28.1f, 9.5f, 30f, 11.2f, 30f)
                    lineTo(20.8f, 30f); curveTo(22.5f, 30f, 22.5f, 28.1f, 20.8f, 27.7f); curveTo(19.3f, 27.3f, 18f, 27f, 18f, 25.5f); lineTo(18f, 23f)
                }
                // star() is called after the outline so it draws over it. Both its fill and its
                // edge use the accent colour.
                star(accent)
            }
            LineFeatureArtwork.Announcement -> {
                line(stroke) {
                    moveTo(4.5f, 11.5f); lineTo(9f, 11.5f); curveTo(12.8f, 11.5f, 17.1f, 8.2f, 21.1f, 5.7f); curveTo(22.3f, 5f, 23.2f, 5.5f, 23.2f, 7f)
                    lineTo(23.2f, 23f); curveTo(23.2f, 24.5f, 22.3f, 25f, 21.1f, 24.3f); curveTo(17.1f, 21.8f, 12.8f, 18.5f, 9f, 18.5f)
                    lineTo(4.5f, 18.5f); curveTo(3f, 18.5f, 2f, 17.5f, 2f, 16f); lineTo(2f, 14f); curveTo(2f, 12.5f, 3f, 11.5f, 4.5f, 11.5f); close()
                    moveTo(9f, 11.5f); lineTo(9f, 18.5f); moveTo(6.5f, 18.5f); lineTo(8.6f, 25.7f); curveTo(8.9f, 26.7f, 9.6f, 27.2f, 10.6f, 27.2f)
                    lineTo(12f, 27.2f); curveTo(13.2f, 27.2f, 13.7f, 26.5f, 13.2f, 25.4f); lineTo(10.5f, 18.7f)
                }
                // The second argument overrides the stroke colour, so these three segments are
                // drawn in accent, not stroke. The first argument only serves as the default.
                line(stroke, accent) { moveTo(27f, 8f); lineTo(29.5f, 5.8f); moveTo(27.5f, 15f); lineTo(31f, 15f); moveTo(27f, 22f); lineTo(29.5f, 24.2f) }
            }
            LineFeatureArtwork.Contact -> {
                line(stroke) {
                    moveTo(8f, 4f); lineTo(18f, 4f); curveTo(22f, 4f, 24f, 7f, 24f, 11f); lineTo(24f, 15f); curveTo(24f, 19f, 21f, 21f, 18f, 21f)
                    lineTo(10.8f, 21f); curveTo(10.3f, 21f, 9.9f, 21.2f, 9.5f, 21.6f); lineTo(6.5f, 24.6f); curveTo(5.5f, 25.6f, 5f, 25.3f, 5f, 24f)
                    lineTo(5f, 20f); curveTo(2.5f, 18.7f, 2f, 17f, 2f, 14f); lineTo(2f, 11f); curveTo(2f, 7f, 4f, 4f, 8f, 4f); close()
                    moveTo(24f, 13f); curveTo(29f, 13f, 30f, 16f, 30f, 20f); curveTo(30f, 23f, 29f, 25f, 27f, 26f); lineTo(27.5f, 28.1f)
                    curveTo(27.8f, 29.4f, 27.3f, 29.6f, 26.2f, 29f); lineTo(22.6f, 27.2f); curveTo(22.3f, 27f, 22f, 27f, 21.6f, 27f); lineTo(17f, 27f)
                    curveTo(14f, 27f, 12f, 25f, 12f, 21f)
                }
                // Three 0.2-unit segments at x = 8, 13 and 18 render as round dots in the accent
                // colour.
                line(stroke, accent) { moveTo(8f, 12.5f); lineTo(8.2f, 12.5f); moveTo(13f, 12.5f); lineTo(13.2f, 12.5f); moveTo(18f, 12.5f); lineTo(18.2f, 12.5f) }
            }
            LineFeatureArtwork.System -> {
                line(stroke) {
                    moveTo(17f, 3.4f); lineTo(26.6f, 7.4f); curveTo(27.6f, 7.8f, 28f, 8.3f, 27.9f, 9.4f); lineTo(27f, 18f); curveTo(26f, 23f, 22f, 27f, 17f, 29.5f)
                    curveTo(16.3f, 29.9f, 15.7f, 29.9f, 15f, 29.5f); curveTo(10f, 27f, 6f, 23f, 5f, 18f); lineTo(4.1f, 9.4f); curveTo(4f, 8.3f, 4.4f, 7.8f, 5.4f, 7.4f)
                    lineTo(15f, 3.4f); curveTo(15.7f, 3.1f, 16.3f, 3.1f, 17f, 3.4f); close()
                }
                // This open polyline is drawn in accent after the closed outline, so it sits on
                // top of it.
                line(stroke, accent) { moveTo(10f, 16f); lineTo(14.5f, 20.5f); lineTo(22f, 12.5f) }
            }
            LineFeatureArtwork.Work -> {
                line(stroke) {
                    moveTo(9f, 8f); lineTo(9f, 6f); curveTo(9f, 3f, 10f, 2f, 13f, 2f); lineTo(26f, 2f); curveTo(29f, 2f, 30f, 3f, 30f, 6f); lineTo(30f, 23f); curveTo(30f, 26f, 29f, 27f, 26f, 27f)
                    moveTo(6f, 8f); lineTo(22f, 8f); curveTo(25f, 8f, 26f, 9f, 26f, 12f); lineTo(26f, 26f); curveTo(26f, 29f, 25f, 30f, 22f, 30f); lineTo(6f, 30f); curveTo(3f, 30f, 2f, 29f, 2f, 26f); lineTo(2f, 12f); curveTo(2f, 9f, 3f, 8f, 6f, 8f); close()
                }
                // Although closed, this shape is only stroked in accent. line() sets no fill, so
                // it stays hollow.
                line(stroke, accent) { moveTo(12.2f, 14.8f); lineTo(18.1f, 18.5f); curveTo(18.7f, 18.8f, 18.7f, 19.2f, 18.1f, 19.5f); lineTo(12.2f, 23.2f); curveTo(11.4f, 23.7f, 11f, 23.5f, 11f, 22.6f); lineTo(11f, 15.4f); curveTo(11f, 14.5f, 11.4f, 14.3f, 12.2f, 14.8f); close() }
            }
            LineFeatureArtwork.Payment -> {
                line(stroke) {
                    moveTo(5f, 10f); lineTo(24f, 10f); lineTo(23.3f, 5.6f); curveTo(23.1f, 4.3f, 22.5f, 4.1f, 21.3f, 4.3f); lineTo(6f, 7f); curveTo(3f, 7f, 2f, 9f, 2f, 12f)
                    lineTo(2f, 25f); curveTo(2f, 28f, 3f, 29f, 6f, 29f); lineTo(25f, 29f); curveTo(28f, 29f, 29f, 28f, 29f, 25f); lineTo(29f, 14f); curveTo(29f, 11f, 27f, 10f, 24f, 10f)
                }
                // The short segment at (23,19.5) to (23.2,19.5) becomes an accent dot inside the
                // open accent outline drawn before it.
                line(stroke, accent) { moveTo(29f, 16f); lineTo(23f, 16f); curveTo(18f, 16f, 18f, 23f, 23f, 23f); lineTo(29f, 23f); moveTo(23f, 19.5f); lineTo(23.2f, 19.5f) }
            }
        }
    }.build()
}

/**
 * `color` only provides the default for strokeColor. The path itself is always stroked with
 * strokeColor and never filled, so closed shapes stay hollow. At 1.85 viewport units, the default
 * 38.dp box draws a stroke of about 1.85 × 31.16 / 32 ≈ 1.80.dp.
 */
private fun ImageVector.Builder.line(color: Color, strokeColor: Color = color, block: PathBuilder.() -> Unit) {
    // Round caps and joins let zero-length or very short segments appear as dots, and they soften
    // polyline corners such as the Settings outline.
    path(stroke = SolidColor(strokeColor), strokeLineWidth = 1.85f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round, pathBuilder = block)
}

/**
 * Draws a ten-point polygon mirrored about x = 16. Outer and inner vertices alternate, for example
 * 21.4 and 10.6, or 17.7 and 14.3. `color` only feeds the default of `shape`, which colours
 * everything.
 */
private fun ImageVector.Builder.star(color: Color, shape: Color = color) {
    // The same colour is used for fill and stroke, so the 1.45-unit rounded stroke grows the
    // filled star slightly and rounds its points.
    path(fill = SolidColor(shape), stroke = SolidColor(shape), strokeLineWidth = 1.45f, strokeLineJoin = StrokeJoin.Round) {
        moveTo(16f, 8f); lineTo(17.7f, 11.4f); lineTo(21.4f, 11.9f); lineTo(18.7f, 14.5f); lineTo(19.3f, 18.2f); lineTo(16f, 16.4f)
        lineTo(12.7f, 18.2f); lineTo(13.3f, 14.5f); lineTo(10.6f, 11.9f); lineTo(14.3f, 11.4f); close()
    }
}
