package com.obrivex.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin

private const val BrandPulseTurns = 200f

/**
 * Size in dp; the Canvas fills this box.
 */
private const val BrandPulseSize = 72

@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    content: (@Composable () -> Unit)? = null,
) {
    // Shared with Surface so its press state drives the scale animation.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val press by animateFloatAsState(targetValue = if (pressed) 0.96f else 1f, label = "press")
    Surface(
        onClick = { if (enabled && !loading) onClick() },
        enabled = enabled && !loading,
        shape = AppCorners.card,
        color = if (enabled) AppPalette.accent else Color(0xFFE5E7EB),
        modifier = modifier.scale(press).height(44.dp),
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) {
            when {
                // Loading takes precedence over custom content and text.
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                content != null -> content()
                else -> Text(text = text, color = Color.White, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
fun GradientText(text: String, fontSize: Int = 20, modifier: Modifier = Modifier) {

    Text(
        text = text,
        modifier = modifier,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        style = TextStyle(
            brush = Brand.brush(),
        ),
    )
}

@Composable
fun BrandPulseLoader() {
    val state = rememberFrameSecondsState()
    Box(
        modifier = Modifier
            .size(BrandPulseSize.dp)
            // Gentle breathing scale between 0.92 and 1.02
            .graphicsLayer {
                // Frame state is read inside graphicsLayer, so each frame updates the layer
                // without recomposing. scaleY copies scaleX, so scaleX must be set first; one sin
                // cycle spans about 1.96 units of state.value.
                state.value.also { scaleX = 0.92f + 0.1f * (0.5f + 0.5f * sin(it * 3.2f)); scaleY = scaleX }
            },
        contentAlignment = Alignment.Center,
    ) {

        val orangeColor = Brand.orange
        val arc = Brand.orange
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawArc(
                brush = Brush.sweepGradient(listOf(arc, orangeColor)),
                startAngle = (state.value * BrandPulseTurns) % 360f,
                sweepAngle = 280f,
                useCenter = false,
                style = Stroke(width = 7f, cap = StrokeCap.Round),
            )
        }

        Text(
            text = "Wo",
            color = AppPalette.textPrimary,
            fontWeight = FontWeight.Bold,
            fontSize = 19.sp,
        )
    }
}
