package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.taojin_game_portal
import com.obrivex.android.resources.taojin_gift_body
import com.obrivex.android.resources.taojin_gift_lid
import org.jetbrains.compose.resources.painterResource
import kotlin.math.sin

// Gift stage: draws the gift body, portal, lid, light and confetti layers.
@Composable
private fun GiftStage(
    phase: Animatable<Float, AnimationVector1D>,
    pose: State<TaojinPose>,
    press: State<Float>,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val cardWidth = maxWidth * 0.80f
        // Ratio of the body art's height to its width, which keeps FillBounds from stretching it.
        // A 300dp maxWidth gives a 240dp card about 183.5dp tall.
        val cardHeight = cardWidth * 0.76476103f
        Canvas(modifier = Modifier.matchParentSize()) {
            val value = pose.value
            val charge = value.charge
            val idleTime = phase.value
            val glowCenter = Offset(size.width * 0.50f, size.height * 0.61f)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color(0x35FFD17A), Color.Transparent),
                    center = glowCenter,
                    radius = size.width * 0.55f,
                ),
                radius = size.width * 0.55f,
                center = glowCenter,
            )
            val ovalScale = 1f + sin(idleTime) * 0.055f + charge * 0.12f
            val ovalCenter = Offset(size.width * 0.50f, size.height * 0.92f)
            // The large x scale and 0.18 y scale flatten the circle into a ground-shadow oval.
            // Pivoting at its own center keeps it in place while it pulses and widens with charge.
            scale(ovalScale, 0.18f, ovalCenter) {
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0x387E480F), Color.Transparent),
                        center = Offset(size.width * 0.50f, size.height * 0.92f),
                        radius = size.width * 0.38f,
                    ),
                    radius = size.width * 0.38f,
                    center = Offset(size.width * 0.50f, size.height * 0.92f),
                )
            }
            drawTaojinBurstBackdrop(value, idleTime)
        }

        // Gift body.
        Image(
            painter = painterResource(Res.drawable.taojin_gift_body),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = (-14).dp)
                .width(cardWidth)
                .height(cardHeight)
                .graphicsLayer {
                    // Reading pose and press inside graphicsLayer means changes update only the
                    // layer and don't recompose.
                    val value = pose.value
                    val scaleCharge = value.charge
                    // Uses the same 7dp idle bob as the lid, so body and lid move as one piece.
                    translationY = sin(phase.value) * 7.dp.toPx() + 9.dp.toPx() * scaleCharge
                    rotationZ = value.shake * 2.4f + sin(phase.value) * 1.2f
                    val pressAmount = press.value
                    // Squash while charging or pressed: width grows as height shrinks.
                    scaleX = 1f + 0.03f * scaleCharge + pressAmount * 0.018f
                    scaleY = 1f - 0.04f * scaleCharge - pressAmount * 0.022f
                },
            contentScale = ContentScale.FillBounds,
        )

        // Light glow from the box opening, then the game-card portal that rises as it is revealed.
        Canvas(modifier = Modifier.matchParentSize()) {
            val value = pose.value
            val idleTime = phase.value
            val revealAmount = value.reveal
            val charge = value.charge
            val mouth = Offset(size.width * 0.50f, size.height * 0.46f)
            // The terms can add up to 1.55 when charge and reveal are both 1, so the alpha is
            // clamped to 1.
            val coreAlpha = (0.18f + sin(idleTime) * 0.10f + charge * 0.65f + revealAmount * 0.62f)
                .coerceIn(0f, 1f)
            scale(1f, 0.22f, pivot = mouth) {
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            Color.White.copy(alpha = coreAlpha),
                            Color(0xFFFFD054).copy(alpha = coreAlpha * 0.65f),
                            Color.Transparent,
                        ),
                        center = mouth,
                        radius = size.width * 0.36f,
                    ),
                    radius = size.width * 0.36f,
                    center = mouth,
                )
            }
            drawTaojinLightShafts(value, idleTime)
        }
        val portalModifier = Modifier
            .align(Alignment.Center)
            .zIndex(2f)
            .width(maxWidth * 0.54f)
            .height(maxWidth * 0.405f)
            .graphicsLayer {
                val value = pose.value
                val pop = value.portalPop
                // Until reveal rises above 0 the portal is fully transparent.
                alpha = value.reveal
                // At pop 0 the portal sits 65dp lower; at pop 1 it sits 35dp higher. A 5dp bob,
                // phase-shifted from the gift, rides on top.
                translationY = (1f - pop) * 65.dp.toPx() - 35.dp.toPx() * pop +
                    sin(phase.value + 0.5f) * 5.dp.toPx()
                // Portal grows from 35% size at pop 0 to full size at pop 1.
                val scaleAmount = 0.35f + 0.65f * pop
                scaleX = scaleAmount
                scaleY = scaleAmount
                rotationZ = value.portalTilt
            }
        Image(
            painter = painterResource(Res.drawable.taojin_game_portal),
            contentDescription = null,
            modifier = portalModifier,
            contentScale = ContentScale.Fit,
        )

        // Card shine drawn over the portal's bounds.
        Canvas(
            modifier = portalModifier
                .zIndex(1f),
        ) {
            drawTaojinCardShine(pose.value, phase.value)
        }

        // Gift lid (separate layer).
        Image(
            painter = painterResource(Res.drawable.taojin_gift_lid),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = -cardHeight + cardWidth * 0.31f - 14.dp)
                .width(cardWidth * 1.015f)
                .height(cardWidth * 1.015f * 0.44228503f)
                .graphicsLayer {
                    val value = pose.value
                    val chargeAmount = value.charge
                    val liftAmount = value.lift
                    val shakeAmount = value.shake
                    val reboundAmount = value.rebound
                    translationY = sin(phase.value) * 7.dp.toPx() - 18.dp.toPx() +
                        12.dp.toPx() * chargeAmount - 45.dp.toPx() * liftAmount
                    translationX = 8.dp.toPx() * liftAmount + 6.dp.toPx() * shakeAmount + 5.dp.toPx() * reboundAmount
                    rotationZ = shakeAmount * 3.8f - 4.0f * liftAmount + 6.0f * reboundAmount + sin(phase.value + 0.2f) * 1.2f
                    rotationX = liftAmount * -16f
                    // Scaled by density so the rotationX tilt keeps the same perspective on every
                    // screen density.
                    cameraDistance = 16f * density
                    scaleX = 1f + 0.04f * chargeAmount + 0.04f * reboundAmount - press.value * 0.008f
                    scaleY = 1f - 0.04f * chargeAmount + 0.025f * reboundAmount
                },
            contentScale = ContentScale.FillBounds,
        )

        // Confetti behind the portal art.
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .zIndex(1f),
        ) {
            // false draws the back set of confetti at z 1, behind the portal at z 2. The true pass
            // at z 3 draws the front set.
            drawTaojinConfetti(pose.value, phase.value, false)
        }
        // Confetti on top of the portal art.
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .zIndex(3f),
        ) {
            drawTaojinConfetti(pose.value, phase.value, true)
        }
        // Explosion flash above all other layers.
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .zIndex(4f),
        ) {
            drawTaojinExplosionFlash(pose.value)
        }
    }
}
