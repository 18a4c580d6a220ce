/*
 * Provides brand artwork images, an animated VIP badge, a drag-to-bounce modifier and a gate on
 * opening external links. The badge runs two infinite animations from one transition: one moves a
 * light band across the artwork and the other pulses its brightness. The bounce modifier shares
 * one Animatable between its pointer loop, which moves the content while dragging, and a spring
 * that returns it to rest after release. External links are opened only when they pass the
 * legal-origin check; otherwise a notice is shown.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.DEFAULT_WEB_ORIGIN
import com.obrivex.android.platform.publishedDocumentTypes
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.brand_lockup
import com.obrivex.android.resources.brand_mark
import com.obrivex.android.resources.brand_mark_inverse
import com.obrivex.android.resources.brand_splash_lockup
import com.obrivex.android.resources.brand_wordmark_inverse
import com.obrivex.android.resources.vip_badge

import io.ktor.http.Url

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.painterResource

/**
 * Shows the inverse brand mark, scaled to fit within the caller's modifier bounds.
 */
@Composable
fun BrandMarkImage(modifier: Modifier) = Image(
    painter = painterResource(Res.drawable.brand_mark_inverse),
    contentDescription = "Corvina 品牌标",
    modifier = modifier,
    contentScale = ContentScale.Fit,
)

/**
 * Shows the plain brand mark, for use on light backgrounds, scaled to fit like the inverse
 * variant.
 */
@Composable
fun BrandMarkOnLightImage(modifier: Modifier) = Image(
    painter = painterResource(Res.drawable.brand_mark),
    contentDescription = "Corvina 品牌标",
    modifier = modifier,
    contentScale = ContentScale.Fit,
)

@Composable
fun BrandWordmarkImage(modifier: Modifier) = Image(
    painter = painterResource(Res.drawable.brand_wordmark_inverse),
    contentDescription = "Corvina",
    modifier = modifier,
    contentScale = ContentScale.Fit,
)

@Composable
fun BrandLockupImage(modifier: Modifier) = Image(
    painter = painterResource(Res.drawable.brand_lockup),
    contentDescription = "Corvina",
    modifier = modifier,
    contentScale = ContentScale.Fit,
)

/**
 * Shows the splash lockup artwork, scaled to fit within the given bounds.
 */
@Composable
fun BrandSplashLockupImage(modifier: Modifier) = Image(
    painter = painterResource(Res.drawable.brand_splash_lockup),
    contentDescription = "Corvina",
    modifier = modifier,
    contentScale = ContentScale.Fit,
)

/**
 * Draws the VIP badge with an optional moving shine, and makes it clickable only when onClick is
 * supplied.
 */
@Composable
fun VipBadgeImage(
    modifier: Modifier = Modifier,
    showShine: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    val transition = rememberInfiniteTransition(label = "vipFx")
    // The range runs past both edges so the band starts and ends fully off the badge: at -0.45 the
    // band spans -0.73w to -0.17w, and at 1.45 it spans 1.17w to 1.73w.
    val shine by transition.animateFloat(
        initialValue = -0.45f,
        targetValue = 1.45f,
        animationSpec = infiniteRepeatable(animation = tween(2_300, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "shine",
    )
    // Reverses rather than restarts, so the brightness pulses smoothly; the peak alpha is 0.34 +
    // 0.38*0.48 ≈ 0.52 at the low end and 0.34 + 0.85*0.48 ≈ 0.75 at the high end.
    val glow by transition.animateFloat(
        initialValue = 0.38f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(animation = tween(2_100, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "glow",
    )
    Box(modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        // Offscreen compositing isolates this layer, so the SrcAtop blend below mixes only with
        // the badge pixels, not with whatever lies behind it.
        Box(
            modifier = Modifier
                .clip(AppCorners.tag)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        ) {
        Image(
            painter = painterResource(Res.drawable.vip_badge),
            contentDescription = "VIP",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // matchParentSize sizes the canvas to the image instead of adding to the layout.
        if (showShine) Canvas(Modifier.matchParentSize()) {
            val band = size.width * 0.28f
            val x = size.width * shine
            // With SrcAtop, the gradient shows only where the badge already has opaque pixels, so
            // transparent corners stay clear.
            drawRect(
                brush = Brush.linearGradient(
                    0.0f to Color.Transparent,
                    0.4f to Color.White.copy(alpha = 0.18f + glow * 0.36f),
                    0.5f to Color.White.copy(alpha = 0.34f + glow * 0.48f),
                    0.6f to Color.White.copy(alpha = 0.18f + glow * 0.36f),
                    1.0f to Color.Transparent,
                    start = Offset(x - band, 0f),
                    end = Offset(x + band, size.height),
                ),
                blendMode = BlendMode.SrcAtop,
            )
        }
    }
    }
}

/**
 * Lets the user drag the content vertically with resistance, up to 24dp either way, and springs it
 * back on release.
 */
@Composable
fun Modifier.shortVerticalBounce(enabled: Boolean = true): Modifier {
    // When disabled, the receiver comes back unchanged and no gesture handling is attached.
    if (!enabled) return this

    val scope = rememberCoroutineScope()
    val offsetY = remember { Animatable(0f) }
    val maxOffsetPx = with(LocalDensity.current) { 24.dp.toPx() }

    // Launched rather than awaited, because the pointer block must keep listening while the spring
    // runs.
    fun settle() {
        scope.launch {
            offsetY.animateTo(
                targetValue = 0f,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessMediumLow,
                ),
            )
        }
    }

    // The offset is read in the placement lambda, so each animation frame moves the content
    // without recomposing it.
    return offset { IntOffset(0, offsetY.value.roundToInt()) }
        .pointerInput(maxOffsetPx) {
            awaitEachGesture {
                // Stops any running spring, so a new touch continues from the current offset
                // instead of fighting the return animation.
                scope.launch { offsetY.stop() }
                // Stays null for the first event of a gesture, so the initial touch causes no
                // jump.
                var previousY: Float? = null
                while (true) {
                    val event = awaitPointerEvent()
                    val pressedChange = event.changes.firstOrNull { it.pressed }
                    // No pressed pointer means the gesture has ended, so the content springs back
                    // and the loop exits.
                    if (pressedChange == null) {
                        settle()
                        break
                    }
                    val currentY = pressedChange.position.y
                    // Each pixel of finger movement moves the content 0.18 px: a 100 px drag moves
                    // it 18 px, clamped to ±maxOffsetPx (48 px at density 2).
                    previousY?.let { previous ->
                        val nextOffset = (offsetY.value + (currentY - previous) * 0.18f)
                            .coerceIn(-maxOffsetPx, maxOffsetPx)
                        scope.launch { offsetY.snapTo(nextOffset) }
                    }
                    previousY = currentY
                }
            }
        }
}

fun openExternalUrl(url: String) {
    // Anything that fails the check is refused with a notice rather than opened.
    if (isAllowedComplianceExternalUrl(url)) launchComplianceLegalUrl(url)
    else showToast("为保障实名与健康游戏限制，暂不支持从应用打开外部网页，请使用应用内功能")
}

// Only plain HTTPS links to a published legal document on the legal origin are allowed.
internal fun isAllowedComplianceExternalUrl(url: String, legalOrigin: String = DEFAULT_WEB_ORIGIN): Boolean = runCatching {
    // A malformed URL or origin throws inside runCatching, and the check then returns false.
    val parsed = Url(url)
    val origin = Url(legalOrigin)
    // The path must match /legal/<type> exactly, so a trailing slash, an extra segment, a query or
    // a fragment all cause rejection.
    parsed.protocol.name == "https" &&
        parsed.host == origin.host &&
        parsed.port == origin.port &&
        parsed.user == null &&
        parsed.password == null &&
        parsed.encodedQuery.isEmpty() &&
        parsed.fragment.isEmpty() &&
        publishedDocumentTypes.any { parsed.encodedPath == "/legal/$it" }
}.getOrDefault(false)
