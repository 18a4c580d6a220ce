/*
 * Draws the startup splash, a cropped full-screen background with a centred brand mark and a plate
 * image spinning beneath it. An infinite transition drives the plate's rotation. The mark and
 * plate scale with the available width on narrow screens and stay at fixed sizes on wide ones.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.splash_intro_background
import com.obrivex.android.resources.splash_intro_mark
import com.obrivex.android.resources.splash_intro_plate
import org.jetbrains.compose.resources.painterResource

@Composable
internal fun StartupPreludeScreen(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "startupPrelude")
    // Turns a full 360 degrees, from -12 to 348, every 820 ms at constant speed. Restart jumps
    // back to -12, which is the same angle as 348, so the loop shows no visible jump.
    val plateRotation by transition.animateFloat(
        initialValue = -12f,
        targetValue = 348f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 820, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "plateRotation",
    )

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(Res.drawable.splash_intro_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Below 420 dp, the sizes follow the width; a 360 dp screen gives a 106.2 dp mark and an
        // 84.6 dp plate. From 420 dp, they stay at 126 and 100 dp, a small step up from 123.9 and
        // 98.7 dp at the threshold.
        val markWidth = if (maxWidth < 420.dp) maxWidth * 0.295f else 126.dp
        val markHeight = markWidth * 0.68f
        val plateSize = if (maxWidth < 420.dp) maxWidth * 0.235f else 100.dp
        Box(
            modifier = Modifier.size(markWidth, markHeight),
            contentAlignment = Alignment.Center,
        ) {
            // This image is drawn first, so the mark sits on top. The rotation is applied in the
            // graphics layer, so the plate turns without changing layout.
            Image(
                painter = painterResource(Res.drawable.splash_intro_plate),
                contentDescription = null,
                modifier = Modifier
                    .size(plateSize)
                    .graphicsLayer { rotationZ = plateRotation },
                contentScale = ContentScale.Fit,
            )
            // This is the only image with a content description, so accessibility services
            // announce just the mark.
            Image(
                painter = painterResource(Res.drawable.splash_intro_mark),
                contentDescription = "WOVOON",
                modifier = Modifier
                    .width(markWidth)
                    .height(markWidth * 0.67f),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
