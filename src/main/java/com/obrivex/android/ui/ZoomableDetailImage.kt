/*
 * Shows the image at url through DocumentImage and lets the user zoom it by pinch or double tap
 * and pan it while enlarged, with a spinner while loading and a retry button after an error or a
 * 20-second timeout. Zoom is held as a scale plus an offset from the viewport centre, applied
 * through a graphics layer, and each offset passes through constrain so the scaled image cannot be
 * dragged past its edges. Zoom state is keyed on url, so a new image starts at fit. The parent
 * learns of zoom through onZoomChanged and of the image ratio through onRatioKnown.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
internal fun ZoomableDetailImage(
    url: String,
    description: String,
    active: Boolean,
    onRatioKnown: (Float) -> Unit,
    onZoomChanged: (Boolean) -> Unit
) {
    // Each of these is remembered per url, so switching url drops zoom, load and failure state
    // together.
    var scale by remember(url) { mutableFloatStateOf(1f) }
    var offset by remember(url) { mutableStateOf(Offset.Zero) }
    var viewport by remember(url) { mutableStateOf(Size.Zero) }
    var imageSizeInPixels by remember(url) { mutableStateOf(Size.Zero) }
    var loaded by remember(url) { mutableStateOf(false) }
    var failed by remember(url) { mutableStateOf(false) }
    var retryToken by remember(url) { mutableIntStateOf(0) }
    val onZoomChangedState by rememberUpdatedState(onZoomChanged)
    val scope = rememberCoroutineScope()
    // Holds the running double-tap animation so that reset and a new gesture can cancel it before
    // writing scale or offset themselves.
    var animationJob by remember { mutableStateOf<Job?>(null) }

    fun reset() {
        animationJob?.cancel()
        scale = 1f
        offset = Offset.Zero
    }

    // Going inactive returns the image to fit, so it is not still zoomed when it becomes active
    // again.
    LaunchedEffect(active, url) {
        if (!active) reset()
    }

    // Keyed on the boolean rather than on scale, so the parent is told only when scale crosses 1
    // and not on every animation frame.
    LaunchedEffect(scale > 1f) {
        onZoomChangedState(scale > 1f)
    }
    // When url changes or this leaves composition, the parent is told zoom is off, so a zoomed
    // report from the old image does not linger.
    DisposableEffect(url) {
        onDispose { onZoomChangedState(false) }
    }
    // A load that does not finish in time is treated as a failure.
    LaunchedEffect(url, retryToken, active, loaded, failed) {
        // Loaded and failed are keys, so setting either restarts this effect; the condition is
        // then false and the pending delay is cancelled.
        if (active && !loaded && !failed) {
            delay(20_000L)
            failed = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { size ->
                val nextViewport = Size(size.width.toFloat(), size.height.toFloat())
                // Offsets were bounded against the old viewport, so a real size change resets zoom
                // rather than keeping values that may now be out of range.
                if (nextViewport != viewport) {
                    viewport = nextViewport
                    reset()
                }
            }
            .semantics { stateDescription = "图片缩放 ${(scale * 100).roundToInt()}%" }
            .pointerInput(url) {
                // Double tap toggles between 1 and 2.5 while keeping the tapped point in place: in
                // a 1000x800 viewport, a tap at (700,400) gives focus (200,0), and from scale 1
                // the offset becomes 200 - 200*2.5 = -300 in x before constrain.
                detectTapGestures(
                    onDoubleTap = { tap ->
                        animationJob?.cancel()
                        val startScale = scale
                        val startOffset = offset
                        val targetScale = if (startScale > 1f) 1f else 2.5f
                        val focus = tap - Offset(viewport.width / 2f, viewport.height / 2f)
                        val targetOffset = constrain(
                            viewport = viewport,
                            imageSize = imageSizeInPixels,
                            offset = focus - (focus - startOffset) * (targetScale / startScale),
                            scale = targetScale
                        )
                        animationJob = scope.launch {
                            // Offset is clamped again on each frame with the current scale,
                            // because the allowed range shrinks as scale moves toward 1.
                            animate(0f, 1f, animationSpec = tween(180)) { progress, _ ->
                                scale = startScale + (targetScale - startScale) * progress
                                offset = constrain(
                                    viewport,
                                    imageSizeInPixels,
                                    startOffset + (targetOffset - startOffset) * progress,
                                    scale
                                )
                            }
                        }
                    }
                )
            }
            .pointerInput(url) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    animationJob?.cancel()
                    var zooming = false
                    var translation = Offset.Zero
                    do {
                        // Reading on the Initial pass lets this handler consume moves before the
                        // tap detector, which listens on the Main pass, sees them.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val pointers = event.changes.count { it.pressed }
                        val multiTouch = pointers > 1
                        val pan = event.calculatePan()
                        translation += pan
                        // A one-finger drag at scale 1 never sets zooming, so it stays unconsumed
                        // for other handlers; after a second finger or a drag past touch slop
                        // while enlarged, the rest of the gesture is handled here.
                        if (multiTouch ||
                            (scale > 1f && translation.getDistance() > viewConfiguration.touchSlop)
                        ) {
                            zooming = true
                        }
                        if (zooming) {
                            // Scale is limited to between 1 and 5 times the fitted size.
                            val newScale = (scale * event.calculateZoom()).coerceIn(1f, 5f)
                            // The centroid is taken from previous positions relative to the
                            // viewport centre, which matches the centre origin of graphicsLayer;
                            // when no pointer has a position it is unspecified and offset is left
                            // as it was.
                            val centroid = event.calculateCentroid(useCurrent = false) -
                                Offset(viewport.width / 2f, viewport.height / 2f)
                            if (centroid.isSpecified) {
                                offset = constrain(
                                    viewport = viewport,
                                    imageSize = imageSizeInPixels,
                                    offset = centroid - (centroid - offset) * (newScale / scale) + pan,
                                    scale = newScale
                                )
                            }
                            scale = newScale
                            // Reports true during a two-finger gesture even at scale 1, so the
                            // parent treats the pinch as zoom while it lasts.
                            onZoomChangedState(multiTouch || scale > 1f)
                            event.changes.forEach { change ->
                                if (change.positionChanged() || multiTouch) change.consume()
                            }
                        }
                    } while (event.changes.any { it.pressed })
                    // After all fingers lift, the report falls back to whether the image is
                    // actually enlarged.
                    onZoomChangedState(scale > 1f)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        if (!failed) {
            // A new retryToken makes a new DocumentImage, so a retry starts a new load.
            key(url, retryToken) {
                DocumentImage(
                    url = url,
                    description = description,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        },
                    original = true,
                    onSize = { width, height ->
                        if (width > 0 && height > 0) {
                            loaded = true
                            imageSizeInPixels = Size(width.toFloat(), height.toFloat())
                            onRatioKnown(width.toFloat() / height.toFloat())
                        } else {
                            failed = true
                        }
                    },
                    onError = { failed = true }
                )
            }
        }
        if (failed) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("图片加载失败", color = Color.White, fontSize = 14.sp)
                TextButton(
                    onClick = {
                        reset()
                        loaded = false
                        failed = false
                        retryToken++
                    }
                ) { Text("重试") }
            }
        } else if (!loaded && active) {
            // The spinner shows only while active, though the timeout also runs only then.
            CircularProgressIndicator(color = Color.White)
        }
    }
}

/**
 * Returns offset clamped so the scaled image covers the viewport on any axis where it is larger.
 * With a 1000x800 viewport and a 2000x1000 image, baseScale = min(0.5, 0.8) = 0.5, so the fitted
 * size is 1000x500; at scale 2.5 this is 2500x1250, giving maxX = 750 and maxY = 225.
 */
private fun constrain(
    viewport: Size,
    imageSize: Size,
    offset: Offset,
    scale: Float
): Offset {
    // With no viewport width or no known image size there are no bounds to compute, so the image
    // is kept centred.
    if (viewport.width <= 0f || imageSize.width <= 0f || imageSize.height <= 0f) return Offset.Zero
    val baseScale = min(viewport.width / imageSize.width, viewport.height / imageSize.height)
    // The allowed offset each way is half the overflow, and 0 when the scaled image is no larger
    // than the viewport, which keeps it centred on that axis.
    val maxX = ((imageSize.width * baseScale * scale - viewport.width) / 2f).coerceAtLeast(0f)
    val maxY = ((imageSize.height * baseScale * scale - viewport.height) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}
