/*
 * Holds the shared bottom-navigation label style and measures how tall a fixed label renders at a
 * given item width, in bold and wrapped to at most two lines, then converts that pixel height back
 * to Dp.
 */
package com.obrivex.android.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

object BottomNavigationSizing {
    val label = TextStyle(fontSize = 14.457831.sp, fontWeight = FontWeight.Medium, lineHeight = 19.27711.sp)
}

@Composable
fun bottomNavigationLabelHeight(itemWidth: Dp): Dp {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // At least 1 px, so a zero width still yields valid constraints.
    val maxWidth = with(density) { itemWidth.roundToPx().coerceAtLeast(1) }
    val measured = textMeasurer.measure(
        text = "工作台",
        style = BottomNavigationSizing.label.copy(fontWeight = FontWeight.Bold),
        maxLines = 2,
        constraints = Constraints(maxWidth = maxWidth),
    )
    return with(density) { measured.size.height.toDp() }
}
