/*
 * Holds fixed dp sizes and text styles for the recommendation UI, and measures how wide a string
 * draws on one line. Every font size and line height in the styles goes through feedSp, so all of
 * them scale by one shared factor.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object RecommendationSizing {
    val touch = 48.dp
    val actionIcon = 28.dp
    val followIcon = 24.dp
    val authorAvatar = 40.dp
    val maxContentWidth = 720.dp

    val author = TextStyle(
        fontSize = feedSp(16),
        fontWeight = FontWeight.SemiBold,
        lineHeight = feedSp(22),
    )
    val title = TextStyle(
        fontSize = feedSp(18),
        fontWeight = FontWeight.SemiBold,
        lineHeight = feedSp(25),
    )
    val supporting = TextStyle(fontSize = feedSp(14), lineHeight = feedSp(20))
    /**
     * The tnum font feature asks for tabular figures, so every digit takes the same width and a
     * changing count keeps a steady width.
     */
    val count = TextStyle(
        fontSize = feedSp(14),
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = "tnum",
        lineHeight = feedSp(18),
    )
    val play = TextStyle(
        fontSize = feedSp(20),
        fontWeight = FontWeight.Bold,
        lineHeight = feedSp(26),
    )
    val tab = TextStyle(
        fontSize = feedSp(17),
        fontWeight = FontWeight.Bold,
        lineHeight = feedSp(22),
    )
}

/**
 * Divides by 0.83 before converting to sp, so 16 gives about 19.28sp and 22 gives about 26.51sp.
 */
private fun feedSp(value: Int) = (value / 0.83f).sp

@Composable
fun recommendationTextWidth(text: String, style: TextStyle): Dp {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return with(density) {
        // Turning off soft wrap and allowing one line gives the full unwrapped width, and the
        // pixel width is then converted to dp with the current density.
        measurer.measure(text, style, softWrap = false, maxLines = 1).size.width.toDp()
    }
}
