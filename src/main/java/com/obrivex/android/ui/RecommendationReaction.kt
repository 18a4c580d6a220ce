/*
 * Draws a tappable reaction control for a recommendation: an icon that swaps from outline to
 * filled when selected, a count under it, and press and toggle animations. A click records the
 * selection it expects next in pendingNext and calls onClick. Only when the caller later passes
 * that same value back as selected does the LaunchedEffect play the pulse, plus a ring burst when
 * turning on. One MutableInteractionSource drives both the press shrink and the halo drawn on the
 * Canvas. A null selected is drawn as unselected, sets no selection semantics and plays no
 * animation.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The control keeps no selection of its own: the caller must change selected in response to
 * onClick. With enabled false, clicks are ignored, and so are all toggle animations.
 */
@Composable
fun RecommendationReaction(
    outline: ImageVector,
    filled: ImageVector,
    label: String,
    count: Long,
    selected: Boolean?,
    accentColor: Color,
    width: Dp,
    onClick: () -> Unit,
    sparkle: Boolean = false,
    enabled: Boolean = true
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Shrinks the icon to 82% while held and springs back on release; the halo alpha is derived
    // from the same value.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.82f else 1f,
        animationSpec = spring(dampingRatio = 0.65f, stiffness = 650f),
        label = "reaction press"
    )
    // A null selection counts as off, and the outline-to-filled swap is instant rather than
    // animated.
    val selectedFraction = if (selected == true) 1f else 0f

    // Celebratory press response: a spring "bump" + optional icon rotation on select,
    // a soft pop on deselect, and an expanding ring burst when the action turns on.
    val pulse = remember { Animatable(1f) }
    val burst = remember { Animatable(1f) }
    // Holds the selection a click asked for, so the effect can tell a user toggle from a change
    // pushed by other code; it is null if selected was null at click time.
    val pendingNext = remember { mutableStateOf<Boolean?>(null) }
    // Restarts on every change of selected and cancels any running animation; the first
    // composition also runs it but finds pendingNext null.
    LaunchedEffect(selected) {
        val wasRequested = pendingNext.value
        pendingNext.value = null
        // Snapping both values to 1 first means a cancelled or skipped run never leaves the icon
        // scaled or a burst half drawn.
        pulse.snapTo(1f)
        burst.snapTo(1f)
        // Example: selected is false and a click sets pendingNext to true; if the caller then
        // passes true the animations play, but if it passes null, or changes selected without a
        // click, nothing plays.
        if (wasRequested == null || selected == null || wasRequested != selected) return@LaunchedEffect
        // coroutineScope keeps the effect running until both the burst and the pulse have
        // finished.
        coroutineScope {
            if (selected) {
                launch {
                    // Starting at 0 makes the Canvas draw the burst, which it does only while the
                    // value is strictly between 0 and 1.
                    burst.snapTo(0f)
                    burst.animateTo(1f, tween(540, easing = FastOutSlowInEasing))
                }
            }
            pulse.animateTo(
                1f,
                keyframes {
                    // Turning on overshoots to 1.28, then settles through 0.94 and 1.04 over 480
                    // ms; turning off dips to 0.86 and recovers by 260 ms.
                    durationMillis = if (selected) 480 else 260
                    1f at 0
                    if (selected) {
                        1.28f at 110
                        0.94f at 260
                        1.04f at 350
                        1f at 480
                    } else {
                        0.86f at 80
                        1f at 260
                    }
                }
            )
        }
    }

    // Computed once and used for both the spoken description and the visible count.
    val readableLabel = homeStoreFormatCompactCount(count)
    Column(
        modifier = Modifier
            .width(width)
            .heightIn(min = 56.dp)
            .semantics(mergeDescendants = true) {
                // A negative count is read out as a fixed phrase instead of the formatted number.
                contentDescription = "$label，${if (count < 0) "数量暂不可用" else readableLabel}"
                // The selected semantics flag stays unset when the selection is null.
                selected?.let { this.selected = it }
                stateDescription = when (selected) {
                    true -> "已$label"
                    false -> "未$label"
                    null -> "待确认"
                }
            }
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button) {
                // Recorded before onClick so the value is already in place when the caller's new
                // selected triggers the effect. Because no indication is passed, press feedback
                // comes only from pressScale and the halo.
                pendingNext.value = selected?.not()
                onClick()
            }
            .padding(horizontal = 3.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            Modifier.size(RecommendationSizing.actionIcon),
            contentAlignment = Alignment.Center
        ) {
            Canvas(Modifier.matchParentSize()) {
                val burstP = burst.value
                // Half of the box's smaller side; all burst geometry below is given in multiples
                // of it.
                val radius = size.minDimension / 2f
                // Press halo, drawn while the press scale is below 1.
                val halo = ((1f - pressScale).coerceAtLeast(0f)) * 0.65f
                // At full press, pressScale is 0.82, giving a halo alpha of 0.18 × 0.65 ≈ 0.12.
                // The coerceAtLeast call keeps spring overshoot above 1 from producing a negative
                // alpha.
                if (halo > 0f) drawCircle(accentColor.copy(alpha = halo), radius = radius * 1.05f)
                // Expanding ring burst with small crosses (sparkle) or dots around it.
                if (burstP > 0f && burstP < 1f) {
                    val fade = (1f - burstP)
                    val ringAlpha = fade * 0.65f
                    // The ring grows from 0.65 to 1.5 radii while its alpha and stroke width
                    // shrink toward zero.
                    drawCircle(
                        color = accentColor.copy(alpha = ringAlpha * 0.55f),
                        radius = radius * (0.65f + burstP * 0.85f),
                        style = Stroke(width = 1.2.dp.toPx() * fade)
                    )
                    val spokes = if (sparkle) 5 else 6
                    for (i in 0 until spokes) {
                        // Spokes are spaced evenly, starting straight up; with 6 spokes they sit
                        // every 60 degrees.
                        val angle = (Math.PI * 2 * i / spokes) - Math.PI / 2
                        val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                        // Each mark moves outward from 0.9 to 1.65 radii as the burst progresses.
                        val start = center + dir * radius * (0.75f * burstP + 0.9f)
                        if (sparkle) {
                            // Half-length of each cross arm, shrinking with the fade.
                            val s = 2.2.dp.toPx() * fade
                            drawLine(accentColor.copy(alpha = ringAlpha), start - Offset(s, 0f), start + Offset(s, 0f), strokeWidth = 1.2.dp.toPx(), cap = StrokeCap.Round)
                            drawLine(accentColor.copy(alpha = ringAlpha), start - Offset(0f, s), start + Offset(0f, s), strokeWidth = 1.2.dp.toPx(), cap = StrokeCap.Round)
                        } else {
                            drawCircle(accentColor.copy(alpha = ringAlpha), radius = 1.7.dp.toPx() * fade, center = start)
                        }
                    }
                }
            }
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // Multiplying by pressScale combines the toggle pulse with the press
                        // shrink. At the on-pulse peak of 1.28, the sparkle tilt reaches (1.28 −
                        // 1) × 30 = 8.4 degrees.
                        val p = pulse.value
                        scaleX = pressScale * p
                        // Y copies X so the icon always scales uniformly.
                        scaleY = scaleX
                        // With sparkle on, the icon tilts along with the pulse.
                        rotationZ = if (sparkle) (p - 1f) * 30f else 0f
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // The outline fades out and the filled icon fades in as the selection turns on.
                Icon(
                    outline,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 1f - selectedFraction },
                    tint = lerp(Color(0xFFF1F1F1), accentColor, selectedFraction)
                )
                // Drawn over the outline in the same full-size box, so the two icons line up
                // exactly during the swap.
                Icon(
                    filled,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().graphicsLayer { alpha = selectedFraction },
                    tint = accentColor
                )
            }
        }
        Spacer(Modifier.height(2.dp))
        // The count color switches between grey and the accent on the same fraction as the icon.
        RecommendationCountText(readableLabel, lerp(Color(0xFFB9BEC1), accentColor, selectedFraction), immediate = true)
    }
}
