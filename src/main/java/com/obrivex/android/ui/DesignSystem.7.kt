package com.obrivex.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun AuroraBackground(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "aurora")
    // Different durations keep the glows out of step, and Reverse avoids a jump at each cycle's
    // end.
    val t1 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(11_000, easing = LinearEasing), RepeatMode.Reverse), label = "t1")
    val t2 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(7_000, easing = LinearEasing), RepeatMode.Reverse), label = "t2")
    val t3 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(5_000, easing = LinearEasing), RepeatMode.Reverse), label = "t3")
    // Fixed seed so the star layout is identical on every composition.
    val stars = remember {
        val random = Random(42)
        // Scaling y by 0.6 keeps stars in the top 60% of the height.
        List(46) { Triple(random.nextFloat(), random.nextFloat() * 0.6f, random.nextFloat()) }
    }
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF070A14))
    ) {
        val w = size.width
        val h = size.height
        fun glow(x: Float, y: Float, radius: Float, color: Color, alpha: Float) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(color.copy(alpha = alpha), Color.Transparent),
                    center = Offset(x, y),
                    radius = radius
                ),
                radius = radius,
                center = Offset(x, y)
            )
        }
        glow(w * (0.25f + 0.2f * t1), h * (0.22f + 0.06f * t2), w * 0.75f, Brand.orange, 0.42f)
        glow(w * (0.8f - 0.18f * t2), h * (0.30f + 0.08f * t1), w * 0.70f, Brand.cyan, 0.30f)
        glow(w * (0.5f + 0.15f * t3), h * (0.12f - 0.04f * t3), w * 0.60f, Brand.yellow, 0.30f)
        glow(w * (0.15f + 0.1f * t2), h * (0.5f + 0.05f * t1), w * 0.50f, Brand.pink, 0.18f)
        stars.forEach { (sx, sy, ph) ->
            val tw = 0.25f + 0.55f * abs(sin((t1 + ph) * 3.14159f))
            drawCircle(Color.White.copy(alpha = tw * 0.8f), 1.6f, Offset(sx * w, sy * h))
        }
        drawRect(
            brush = Brush.verticalGradient(
                0.45f to Color.Transparent,
                1.0f to Color(0xFF05070F).copy(alpha = 0.92f)
            )
        )
    }
}

// Seconds elapsed while the page is displayed, pushed at most about every 33 ms.
@Composable
fun rememberFrameSecondsState(): State<Float> {
    val seconds = remember { mutableFloatStateOf(0f) }
    val pageDisplayed = LocalPageDisplayed.current
    LaunchedEffect(pageDisplayed) {
        // A hidden page cancels the loop and leaves the value frozen at its last push.
        if (!pageDisplayed) return@LaunchedEffect
        // Starting from the stored value keeps time continuous across hide and show: hidden at
        // 12.5 s, it resumes counting up from 12.5 instead of 0.
        val base = seconds.floatValue
        val startNanos = withFrameNanos { it }
        var lastPush = 0L
        while (true) {
            withFrameNanos {
                // 33 ms between pushes caps updates near 30 per second, so readers recompose less
                // often than every frame.
                if (it - lastPush >= 33_000_000L) {
                    lastPush = it
                    seconds.floatValue = base + ((it - startNanos) / 1_000_000_000f)
                }
            }
        }
    }
    return seconds
}

private fun DrawScope.auroraRibbon(
    t: Float,
    baseY: Float,
    amp: Float,
    thickness: Float,
    speed: Float,
    freq: Float,
    phase: Float,
    color: Color,
    alpha: Float
) {
    val w = size.width
    val steps = 26
    val topLine = Path()
    fun yTop(x: Float): Float {
        // 6.283 is about 2π, so freq is the number of full waves across the width.
        return baseY + amp * sin(x / w * freq * 6.283f + t * speed + phase)
    }
    for (i in 0..steps) {
        val x = i * w / steps.toFloat()
        val y = yTop(x)
        if (i == 0) topLine.moveTo(x, y) else topLine.lineTo(x, y)
    }
    // The bottom edge runs back right to left, offset by thickness, so close() joins a single band
    // of 27 points per edge.
    for (i in steps downTo 0) {
        val x = i * w / steps.toFloat()
        topLine.lineTo(x, yTop(x) + thickness)
    }
    topLine.close()
    drawPath(
        path = topLine,
        brush = Brush.verticalGradient(
            colors = listOf(Color.Transparent, color.copy(alpha = alpha), Color.Transparent),
            startY = baseY - amp,
            endY = baseY + thickness + amp
        )
    )
}

@Composable
fun LightStarfield(modifier: Modifier = Modifier) = StarfieldCanvas(modifier)

@Composable
private fun StarfieldCanvas(
    modifier: Modifier
) {
    val palette = AppPalette
    Box(modifier = modifier
        .fillMaxSize()
        .background(palette.canvas)
    )
}
