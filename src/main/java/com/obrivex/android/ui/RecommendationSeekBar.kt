/*
 * Draws a video playback track and lets the user seek by dragging sideways or through the
 * accessibility set-progress action. While a drag is active, a local fraction replaces the
 * progress fraction for drawing the played line, the thumb and a floating time label formatted by
 * videoSeekTime. The seek is only committed when the finger lifts. Track and label widths come
 * back from onSizeChanged and feed the label's offset. The allowSeek and onSeek callbacks are read
 * through updated state, so the long-lived gesture loop always calls the latest ones.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

/**
 * Negative input clamps to zero and sub-second remainders are truncated. For example, 3_725_000 ms
 * is 3725 s, which is 62 min and 5 s, giving "1:02:05", while 65_999 ms gives "1:05".
 */
fun videoSeekTime(milliseconds: Long): String {
    val totalSeconds = (milliseconds.coerceAtLeast(0L) / 1_000L)
    val totalMinutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    // Below one hour the minutes are left unpadded and hours are omitted.
    return if (totalMinutes < 60L) {
        "$totalMinutes:${seconds.toString().padStart(2, '0')}"
    } else {
        val hours = totalMinutes / 60L
        val minutes = totalMinutes % 60L
        "$hours:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    }
}

@Composable
internal fun RecommendationSeekBar(
    progress: VideoPlaybackProgress,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    onSeek: () -> Unit = {},
    allowSeek: () -> Boolean = { true },
) {
    // pointerInput is keyed only on progress and canSeek, so the callbacks are read through state
    // to reach new lambdas without restarting the gesture loop.
    val currentAllowSeek = rememberUpdatedState(allowSeek)
    val currentOnSeek = rememberUpdatedState(onSeek)
    // Null means no drag is in progress. Keying on progress drops any preview when a new progress
    // object arrives.
    var dragFraction by remember(progress) { mutableStateOf<Float?>(null) }
    // Pixel widths are zero until the first layout pass reports a size.
    var trackWidth by remember { mutableIntStateOf(0) }
    var thumbLabelWidth by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val trackPadding = with(density) { 8.dp.toPx() }
    // Without a positive duration and a seek handler, neither the gesture nor the accessibility
    // action is installed.
    val canSeek = enabled && progress.durationMillis > 0L && progress.seekHandler != null

    Box(
        modifier = modifier
            .height(48.dp)
            .onSizeChanged { trackWidth = it.width }
            .semantics {
                contentDescription = "视频进度"
                val current = dragFraction ?: progress.fraction
                // Zero steps marks the range as continuous, and the reported value follows the
                // drag preview when there is one.
                progressBarRangeInfo = ProgressBarRangeInfo(current, 0f..1f, 0)
                if (canSeek) {
                    setProgress { fraction ->
                        if (currentAllowSeek.value()) {
                            onSeek()
                            progress.seekToFraction(fraction)
                        } else {
                            true
                        }
                    }
                }
            }
            .pointerInput(progress, canSeek) {
                // The block reruns when canSeek changes, so returning here leaves the bar inert
                // until seeking becomes possible.
                if (!canSeek) return@pointerInput
                try {
                    awaitEachGesture {
                        // Downs that are already consumed are received too, so the next line can
                        // step aside for them or when allowSeek says no.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        if (down.isConsumed || !currentAllowSeek.value()) return@awaitEachGesture
                        down.consume()
                        var dragging = false
                        try {
                            while (true) {
                                val event = awaitPointerEvent()
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                // A second finger, or a change consumed by someone else, abandons
                                // the gesture without seeking.
                                if (event.changes.count { it.pressed } > 1 || change.isConsumed) break
                                // On release, a seek happens only if a drag had started, so a
                                // plain tap seeks nothing.
                                if (!change.pressed) {
                                    if (dragging) {
                                        dragFraction?.let { fraction ->
                                            currentOnSeek.value()
                                            progress.seekToFraction(fraction)
                                        }
                                        change.consume()
                                    }
                                    break
                                }
                                val horizontalDrag = change.position.x - down.position.x
                                val verticalDrag = change.position.y - down.position.y
                                if (!dragging) {
                                    when {
                                        // Mostly vertical movement beyond slop gives the gesture
                                        // up. With slop 8, dx 5 and dy 12 breaks, while dx 10 and
                                        // dy 9 starts dragging.
                                        verticalDrag.absoluteValue > viewConfiguration.touchSlop &&
                                            verticalDrag.absoluteValue >= horizontalDrag.absoluteValue -> break
                                        horizontalDrag.absoluteValue <= viewConfiguration.touchSlop -> continue
                                    }
                                    dragging = true
                                }
                                change.consume()
                                // The floor of 1 avoids dividing by zero. With width 400 and
                                // padding 8, usable is 384, so x = 200 gives 192 / 384 = 0.5.
                                val usableWidth = (size.width - trackPadding * 2f).coerceAtLeast(1f)
                                dragFraction = ((change.position.x - trackPadding) / usableWidth).coerceIn(0f, 1f)
                            }
                        } finally {
                            // Clearing the fraction on every exit, including cancellation, hides
                            // the thumb and label.
                            dragFraction = null
                        }
                    }
                } finally {
                    dragFraction = null
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The track sits mid-height when centered, otherwise 10dp above the bottom.
            val centerY = if (centered) size.height / 2f else size.height - 10.dp.toPx()
            val start = trackPadding
            val end = size.width - trackPadding
            val fraction = dragFraction ?: progress.fraction
            // The clamp keeps the thumb at start when the box is narrower than the padding.
            val thumbX = start + (end - start).coerceAtLeast(0f) * fraction
            drawLine(
                color = Color.White.copy(alpha = 0.24f),
                start = Offset(start, centerY),
                end = Offset(end, centerY),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // The accent line covers the played part, from start to the thumb.
            drawLine(
                color = recommendationAccent,
                start = Offset(start, centerY),
                end = Offset(thumbX, centerY),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // The thumb circle is drawn only during a drag.
            if (dragFraction != null) {
                drawCircle(
                    color = recommendationAccent,
                    radius = 6.dp.toPx(),
                    center = Offset(thumbX, centerY),
                )
            }
        }
        dragFraction?.let { fraction ->
            val label = videoSeekTime((progress.durationMillis.toDouble() * fraction).toLong())
            Text(
                text = label,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset {
                        // Read at layout time from measured widths. The label is centred on the
                        // thumb, then clamped inside the box: with trackWidth 400, a label of 60
                        // and thumbX 392, 362 clamps to 340.
                        val lineWidth = (trackWidth - trackPadding * 2f).coerceAtLeast(0f)
                        val thumbX = trackPadding + lineWidth * fraction
                        IntOffset(
                            (thumbX - thumbLabelWidth / 2f)
                                .roundToInt()
                                .coerceIn(0, (trackWidth - thumbLabelWidth).coerceAtLeast(0)),
                            0,
                        )
                    }
                    .offset(y = if (centered) (-14).dp else 0.dp)
                    .padding(bottom = 24.dp)
                    .onSizeChanged { thumbLabelWidth = it.width }
                    .background(Color.Black.copy(alpha = 0.78f), RoundedCornerShape(5.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
            )
        }
    }
}
