package com.obrivex.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import kotlin.ranges.coerceIn

@Composable
fun ShimmerBox(modifier: Modifier = Modifier, cornerRadius: Dp = AppCorners.cardRadius) {
    val displayed = LocalPageDisplayed.current
    // The shimmer only animates while the page is shown; otherwise it stays at its start position.
    val x = if (displayed) {
        val t = rememberInfiniteTransition("shimmer")
        // One linear sweep every 1200 ms, jumping from 1 back to 0.
        t.animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "x")
    } else {
        remember { mutableStateOf(0f) }
    }
    val base = MaterialTheme.colorScheme.surfaceVariant
    // Reading x.value only inside drawWithCache keeps each animation frame in the draw phase; the
    // cache block reruns and rebuilds the brush whenever the value changes. The radius is clamped
    // to 0..cardRadius.
    Box(modifier = modifier.clip(RoundedCornerShape(cornerRadius.coerceIn(0.dp, AppCorners.cardRadius))).drawWithCache {
        val w = size.width
        // The bright band is 0.3 of the width and ends at x * w: with w = 200 and x = 0.5 it spans
        // 40 to 100. At x = 0 it lies fully off the left edge.
        val brush = Brush.linearGradient(
            colors = listOf(base.copy(alpha = 0.5f), base.copy(alpha = 0.9f), base.copy(alpha = 0.5f)),
            start = Offset(x.value * w - 0.3f * w, 0f),
            end = Offset(x.value * w, 0f)
        )
        onDrawBehind { drawRect(brush = brush) }
    })
}

@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(start = 18.dp, top = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(4.dp, 16.dp).clip(RoundedCornerShape(2.dp))
                .background(Brush.verticalGradient(Brand.gradient))
        )
        Spacer(Modifier.width(8.dp))
        Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}
