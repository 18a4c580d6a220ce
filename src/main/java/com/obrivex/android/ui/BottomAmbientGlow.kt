/*
 * Draws an animated glow from two bitmaps of Gaussian light, each graded across a five-color
 * palette. drawWithCache renders the bitmaps once per layout size, and each frame shifts, scales
 * and fades them by a shared phase. A LaunchedEffect loops that phase from 0 to 2π only while the
 * app is in the foreground and both page locals are true; otherwise the phase holds its last
 * value.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.appForegroundState
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

// The glow is precomputed into bitmaps once per size; each frame only transforms and fades them.
@Composable
fun BottomAmbientGlow(modifier: Modifier = Modifier) {
    val foreground by appForegroundState().collectAsState()
    val active = foreground && LocalPageMotionActive.current && LocalPageDisplayed.current
    val phase = remember { Animatable(0f) }
    // Keyed on active, so going inactive cancels the loop, and going active restarts it from the
    // held phase.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // With no MotionDurationScale in the context the scale falls back to 1; collectLatest
        // restarts the loop whenever scaleFactor changes.
        val motionScale = coroutineContext[MotionDurationScale]
        snapshotFlow { motionScale?.scaleFactor ?: 1f }
            .collectLatest { scale ->
                // Animations are disabled: hold the current phase.
                if (scale <= 0f) awaitCancellation()
                // Drift the phase linearly through one full cycle, resuming from its current value.
                val target = PI.toFloat() * 2f
                while (isActive) {
                    // Fraction of the cycle left, e.g. phase π gives 0.5 and a 9000 ms tween, so
                    // speed stays at one cycle per 18 s after an interruption.
                    val remaining = ((target - phase.value) / target)
                    // The floor of 1 avoids a zero-length tween when phase already equals the
                    // target.
                    val durationMillis = (18_000f * remaining).toInt().coerceAtLeast(1)
                    phase.animateTo(target, tween(durationMillis, easing = LinearEasing))
                    // Snapping 2π back to 0 is seamless because every sin term repeats with period
                    // 2π.
                    phase.snapTo(0f)
                }
            }
    }
    // phase.value is read only inside onDrawBehind, so animation ticks redraw without rebuilding
    // the bitmaps.
    val draw: CacheDrawScope.() -> DrawResult = remember(phase) {
        {
            val width = size.width.toInt().coerceAtLeast(1)
            val height = size.height.toInt().coerceAtLeast(1)
            // Both fields share this line, which is also the scale pivot below.
            val centerY = size.height - 8.dp.toPx()
            val tint = lightField(
                width, height, centerY, this, listOf(
                    Color(0xff163bff), Color(0xff006cff), Color(0xff6424fa),
                    Color(0xffcb18cf), Color(0xff2348f5),
                )
            )
            val core = lightField(
                width, height, centerY, this, listOf(
                    Color(0xff243dff), Color(0xff721cf5), Color(0xffab16e0),
                    Color(0xff2158ff), Color(0xff008be8),
                )
            )
            onDrawBehind {
                val lift = sin(phase.value)
                // Sways sideways up to ±7 dp, 0.9 rad out of step with lift.
                translate(left = (sin(phase.value + 0.9f) * 7f).dp.toPx()) {
                    withTransform({
                        // At lift 1 the glow is 0.912 wide and 1.018 tall about its center point.
                        scale(0.9f + 0.012f * lift, 1f + 0.018f * lift, Offset(size.width * 0.5f, centerY))
                    }) {
                        // Maps the sine into 0..1, so core alpha spans 0 to 0.65 while tint stays
                        // within 0.92 to 1.0.
                        val breathe = 0.5f + 0.5f * sin(phase.value + 0.4f)
                        drawImage(tint, alpha = 0.96f - 0.04f * lift)
                        drawImage(core, alpha = 0.65f * breathe)
                    }
                }
            }
        }
    }
    Box(modifier.graphicsLayer().drawWithCache(draw))
}

// Renders a horizontally graded Gaussian glow centered on centerY, pixel by pixel.
private fun lightField(
    width: Int, height: Int, centerY: Float, scope: CacheDrawScope, stops: List<Color>
): ImageBitmap {
    val field = ImageBitmap(width, height)
    val canvas = androidx.compose.ui.graphics.Canvas(field)
    val paint = Paint().apply { isAntiAlias = false }
    repeat(width) { x ->
        val u = (x + 0.5f) / width
        val position = u * (stops.size - 1)
        // The clamp keeps left + 1 in range; with five stops, position spans 0..4 over four
        // segments.
        val left = position.toInt().coerceAtMost(stops.size - 2)
        val local = position - left
        // Smoothstep, e.g. local 0.25 gives 0.15625.
        val eased = local * local * (3f - 2f * local)
        val base = lerp(stops[left], stops[left + 1], eased)
        // At the edges, u − 0.5 = ±0.5 gives about ±3.2 units.
        val horizontal = (u - 0.5f) / 0.155f
        repeat(height) { y ->
            val vertical = y + 0.5f - centerY
            // Spreads further above the center line than below it.
            val falloff = with(scope) {
                if (vertical < 0f) 6.dp.toPx() else 2.7f.dp.toPx()
            }
            val vertical01 = vertical / falloff
            val main = exp(-0.5f * (horizontal * horizontal + vertical01 * vertical01))
            // Adds a wider, fainter Gaussian; the center peak is 0.64 + 0.1 = 0.74, so the clamp
            // never cuts.
            val neck = 0.64f * main + 0.1f * exp(
                -0.5f * ((horizontal * horizontal) / 1.65f
                    + (vertical01 * vertical01) / 2.1f)
            )
            val alpha = neck.coerceIn(0f, 1f)
            // Fades by darkening the channels at full alpha, not by transparency.
            paint.color = Color(base.red * alpha, base.green * alpha, base.blue * alpha)
            // One 1×1 rect per pixel, so each bitmap costs width × height draw calls.
            canvas.drawRect(x.toFloat(), y.toFloat(), x + 1f, y + 1f, paint)
        }
    }
    return field
}
