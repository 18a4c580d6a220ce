/*
 * Draws a startup splash: cropped full-screen art, a progress bar and a centred caption. The bar
 * shows a smoothed display value, not the caller's progress directly. A frame loop moves that
 * value toward a target built from a simulated timing curve and the real progress. The target
 * stays at or below 0.94 until real progress reaches 0.995; it then eases to exactly 1 and the
 * loop ends. Until that final snap to 1, the displayed value never moves backward.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.resources.Res
import com.obrivex.android.resources.splash_loading_art

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

import org.jetbrains.compose.resources.painterResource

@Composable
fun SplashScreen(progress: Float) {
    // The effect below is launched once, so rememberUpdatedState lets it read the latest progress
    // each frame without restarting; input is clamped to 0..1.
    val realProgress by rememberUpdatedState(progress.coerceIn(0f, 1f))
    // Starts at the simulated curve's floor, so a sliver of bar is visible before the first frame.
    val displayProgress = remember { mutableStateOf(0.04f) }

    // Eases the displayed progress each frame towards a staged target until it reaches 1.
    LaunchedEffect(Unit) {
        // The first frame only sets the baseline, so the first delta is a real frame interval.
        var previousFrameNanos = withFrameNanos { it }
        var elapsedSeconds = 0f
        while (displayProgress.value < 1f) {
            val frameNanos = withFrameNanos { it }
            // Clamping to 0.05 s means a 1 s stall advances the animation by only 0.05 s, so the
            // bar never jumps after a hitch.
            val dtSeconds = ((frameNanos - previousFrameNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
            previousFrameNanos = frameNanos
            elapsedSeconds += dtSeconds

            val theatricalProgress = theatricalStartupProgress(elapsedSeconds)
            // Below 0.995 the target is the larger of the curve and 92% of real progress, capped
            // at 0.94. For example, real 0.5 at t=1 s gives a curve of about 0.38 versus 0.46, so
            // the target is 0.46.
            val realCap = when {
                realProgress >= 0.995f -> 1f
                else -> max(theatricalProgress, realProgress * 0.92f).coerceAtMost(0.94f)
            }
            val limit = realCap
            val speed = if (limit >= 1f) 13f else 5.2f
            // Frame-rate independent easing: at speed 5.2 and a 16 ms frame, about 8% of the
            // remaining gap closes; at speed 13, about 19%.
            val smoothing = 1f - exp(-speed * dtSeconds)
            val next = displayProgress.value + (limit - displayProgress.value) * smoothing
            // The exponential approach never reaches 1 exactly, so it snaps once within 0.003 to
            // end the loop. Otherwise max holds the bar still while the curve dips.
            displayProgress.value = if (limit >= 1f && 1f - next < 0.003f) 1f else max(displayProgress.value, next)
        }
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        Image(
            painter = painterResource(Res.drawable.splash_loading_art),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Below 420 dp the bar is 60% of the width (360 dp gives 216 dp); otherwise it is a fixed
        // 255 dp.
        val barWidth = if (maxWidth < 420.dp) maxWidth * 0.60f else 255.dp
        // Placed from the top at 71.8% of the available height.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = maxHeight * 0.718f)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(width = barWidth, height = 10.dp)
                    .clip(AppCorners.control)
                    .background(Color(0xFFCFC7BA).copy(alpha = 0.68f))
            ) {
                // Reads the animated state, so each frame's update redraws the fill.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(displayProgress.value)
                        .clip(AppCorners.control)
                        .background(Color(0xFFFF8A00))
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = "正在把普通想法加工成不普通玩法",
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .padding(horizontal = 18.dp),
                color = Color(0xFF6E675F).copy(alpha = 0.92f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
        }
    }
}

// Simulated startup curve: exponential rise with small wobbles and brief dips at fixed times.
private fun theatricalStartupProgress(elapsedSeconds: Float): Float {
    val t = elapsedSeconds
    // Rises from 0.04 toward 0.92; at t=2.05 s it is about 0.596.
    val base = 0.04f + (1f - exp(-t / 2.05f)) * 0.88f
    // Combined wobble is at most ±0.021.
    val ripple = sin(t * 2.4f) * 0.007f + sin(t * 6.2f) * 0.014f
    val staged = when {
        // These windows briefly lower the target; the display pauses rather than drops.
        t in 0.95f..1.18f -> -0.028f
        t in 2.15f..2.44f -> -0.022f
        t in 3.25f..3.42f -> -0.014f
        else -> 0f
    }
    // The 0.92 ceiling keeps the simulated curve alone from reaching the 0.94 cap.
    return (base + ripple + staged).coerceIn(0.04f, 0.92f)
}
