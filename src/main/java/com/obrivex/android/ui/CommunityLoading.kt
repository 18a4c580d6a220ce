/*
 * Draws a centered loading indicator: a canvas with three rings that grow and fade around a
 * pulsing dot, and a text label below it. A single Animatable phase, looping from 0 to 1 every
 * 2400 ms, drives every shape. The loop runs only while the app is in the foreground and the page
 * motion flag is true. When either is false, the canvas keeps drawing the last phase value.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.appForegroundState
import kotlin.math.cos

/** 社区模块统一的纯色雷达 loading：运行中才动画，退后台时静止留存。 */
@Composable
fun CommunityLoading(modifier: Modifier = Modifier.fillMaxSize()) {
    val foreground by appForegroundState().collectAsState()
    val animate = foreground && LocalPageMotionActive.current
    val phase = remember { Animatable(0f) }
    // Keyed on animate, so any change cancels the running animateTo coroutine, leaving phase at
    // its current value instead of resetting it.
    LaunchedEffect(animate) {
        if (animate) {
            // Resuming starts again at 0, so the infinite loop always sweeps whole 0→1 cycles.
            phase.snapTo(0f)
            phase.animateTo(
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
            )
        }
    }
    val accent = Color(0xFFFF7900)

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Canvas(modifier = Modifier.size(76.dp)) {
            val t = phase.value
            repeat(3) { index ->
                val progress = (t + index / 3f) % 1f
                // A ring reaches full opacity over its first 12% of progress. Its alpha then falls
                // to zero as its radius grows from 7 dp to 36 dp.
                val fadeIn = (progress / 0.12f).coerceIn(0f, 1f)
                drawCircle(
                    color = accent.copy(alpha = fadeIn * 0.17f * (1f - progress)),
                    radius = (29f * progress + 7f).dp.toPx(),
                )
            }
            // This raised cosine is 0 at t=0 and t=1 and 1 at t=0.5. The dot's radius therefore
            // moves smoothly between 6.5 and 7.7 dp, with no jump where the loop wraps.
            val breathe = ((1.0 - cos(t * 2.0 * Math.PI)) / 2.0).toFloat()
            drawCircle(
                color = accent,
                radius = (breathe * 1.2f + 6.5f).dp.toPx(),
            )
        }
        Spacer(Modifier.height(14.dp))
        Text("加载中…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    }
}
