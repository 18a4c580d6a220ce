package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Staggers the appearance by 60 ms per index, then fades and slides the content in.
@Composable fun AppearAnim(index: Int = 0, content: @Composable () -> Unit) {
    val visible = remember { mutableStateOf(false) }
    // Keyed on Unit, so the stagger runs once per entry into composition; index 3 waits 180 ms,
    // and zero or negative starts at once.
    LaunchedEffect(Unit) { delay(60L * index); visible.value = true }
    // The slide starts a fifth of the content height below its final place, so 100 px of content
    // starts 20 px lower.
    AnimatedVisibility(
        visible = visible.value,
        enter = fadeIn(animationSpec = tween(360)) + slideInVertically(animationSpec = tween(420), initialOffsetY = { it / 5 })
    ) { content() }
}

@Composable fun PremiumCard(modifier: Modifier = Modifier, radius: Dp = AppCorners.cardRadius, content: @Composable ColumnScope.() -> Unit) {
    val dark = isAppDarkTheme()
    // Radius is clamped to 0..cardRadius, so a larger request draws at cardRadius and a negative
    // one as square corners.
    val shape = RoundedCornerShape(radius.coerceIn(0.dp, AppCorners.cardRadius))
    val fill = if (dark) MaterialTheme.colorScheme.surface.copy(alpha = 0.88f) else Brand.cardLight
    val stroke = if (dark) Color.White.copy(alpha = 0.12f) else AppPalette.divider.copy(alpha = 0.72f)
    Surface(
        modifier = modifier,
        shape = shape,
        color = fill,
        tonalElevation = 0.dp,
        shadowElevation = if (dark) 0.dp else 1.dp,
        border = BorderStroke(1.dp, stroke)
    ) { Column(content = content) }
}

private fun Color.luminanceHigh(): Boolean = (red * 0.299 + green * 0.587 + blue * 0.114) > 0.5

/**
 * widthIn must come before fillMaxWidth so the fill is capped: a 400 dp parent gives 360 dp, a 300
 * dp parent gives 300 dp.
 */
fun Modifier.boundedActionWidth(maxWidth: Dp = 360.dp): Modifier =
    this
        .widthIn(max = maxWidth)
        .fillMaxWidth()
