/*
 * Turns pointer gestures on a video surface into tap, double-tap like and long-press callbacks,
 * and draws a short gold burst where a double tap lands. The layer reads the work's vote through
 * rememberWorkVote. A double tap either bursts at once when the vote is already GOLD, or calls
 * onLike and parks the tap position until a LaunchedEffect sees the vote turn GOLD or fail. Each
 * burst is a TapHeart kept in a snapshot list for 620 ms and drawn by RecommendationHeartBurst,
 * whose progress is animated from 0 to 1 over the same span. goldBurstTilt gives each burst a
 * fixed tilt derived from its id.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.reaction_gold_ingot
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

@Composable
fun RecommendationVideoLikeLayer(
    modifier: Modifier,
    enabled: Boolean,
    isPaused: Boolean,
    workId: String,
    onTap: () -> Unit,
    onLike: () -> Unit,
    onLongPress: () -> Unit,
) {
    // These wrappers let the pointerInput coroutine, which restarts only when enabled or workId
    // changes, call the latest callbacks and read the latest vote instead of the ones captured
    // when it started.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnLike by rememberUpdatedState(onLike)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val vote = rememberWorkVote(workId)
    val latestVote by rememberUpdatedState(vote)
    // Keyed by workId, so a like still waiting for confirmation is dropped when the work changes;
    // null means no double tap is waiting.
    var pendingLikePosition by remember(workId) { mutableStateOf<Offset?>(null) }
    // Starts at a random value below one million and only increments, so each burst gets a
    // distinct id for key() and a varied seed for its rays and tilt; it is not keyed, so it keeps
    // counting across works.
    var heartSerial by remember { mutableStateOf(Random.nextLong(from = 0, until = 1_000_000L)) }
    // Recreated when enabled or workId changes, which clears any bursts still on screen.
    val hearts = remember(enabled, workId) { mutableStateListOf<TapHeart>() }
    val burstScope = rememberCoroutineScope()

    // Adds a heart at the given position and removes it once its animation has run.
    fun showBurst(position: Offset) {
        heartSerial += 1
        val heart = TapHeart(id = heartSerial, position = position)
        hearts.add(heart)
        burstScope.launch {
            // The finally block removes the heart even if the delay is cancelled; 620 ms matches
            // the tween length used when drawing.
            try {
                delay(620)
            } finally {
                hearts.remove(heart)
            }
        }
    }

    // Shows the burst for a pending double-tap like once the vote turns gold, or drops it on failure.
    LaunchedEffect(vote.state?.choice, vote.busy, vote.error) {
        val position = pendingLikePosition ?: return@LaunchedEffect
        if (vote.state?.choice == "GOLD") {
            pendingLikePosition = null
            showBurst(position)
        } else if (!vote.busy && vote.error != null) {
            pendingLikePosition = null
        }
    }

    Box(
        modifier = modifier
            .semantics {
                contentDescription = if (isPaused) "继续播放视频" else "暂停视频"
                // Accessibility actions mirror the gestures: click maps to onTap, long click to
                // onLongPress and the custom action to onLike, and all of them exist only while
                // enabled.
                if (enabled) {
                    onClick {
                        currentOnTap()
                        true
                    }
                    onLongClick("作品操作") {
                        currentOnLongPress()
                        true
                    }
                    customActions = listOf(CustomAccessibilityAction("点金视频") {
                        currentOnLike()
                        true
                    })
                }
            }
            .pointerInput(enabled, workId) {
                // When disabled the handler returns at once, so no gesture is consumed and no
                // callback fires.
                if (!enabled) return@pointerInput
                coroutineScope {
                    // Both survive across gestures in this coroutine: pendingTapJob is the delayed
                    // single-tap callback, and previousTapAt is the uptime of the last tap
                    // release, with Long.MIN_VALUE meaning there is no tap to pair with.
                    var pendingTapJob: Job? = null
                    var previousTapAt = Long.MIN_VALUE
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Example: a release at 1000 ms and a new down at 1200 ms with a 300 ms
                        // timeout give a gap of 200, inside the window, so the waiting single tap
                        // is cancelled and this gesture may become a like.
                        val withinDoubleTapWindow = previousTapAt != Long.MIN_VALUE &&
                            down.uptimeMillis - previousTapAt in 0..viewConfiguration.doubleTapTimeoutMillis
                        if (withinDoubleTapWindow) {
                            pendingTapJob?.cancel()
                        }
                        var moved = false
                        // A release within 350 ms without leaving the touch slop counts as a tap; otherwise a long press.
                        val upAfterRelease = withTimeoutOrNull(350) {
                            while (true) {
                                val event = awaitPointerEvent()
                                val tracked = event.changes.firstOrNull { it.id == down.id }
                                // Any of these ends the wait as a non-tap: the pointer vanished,
                                // something else consumed it, a second finger joined, or it
                                // drifted past touch slop; setting moved also rules out a long
                                // press.
                                if (
                                    tracked == null ||
                                    tracked.isConsumed ||
                                    event.changes.size != 1 ||
                                    (tracked.position - down.position).getDistance() > viewConfiguration.touchSlop
                                ) {
                                    moved = true
                                    return@withTimeoutOrNull null
                                }
                                if (tracked.pressed.not()) {
                                    return@withTimeoutOrNull tracked
                                }
                            }
                            @Suppress("UNREACHABLE_CODE")
                            null
                        }
                        if (upAfterRelease != null) {
                            upAfterRelease.consume()
                            // Recording the release time lets the next down measure its gap from
                            // this tap.
                            previousTapAt = upAfterRelease.uptimeMillis
                            if (withinDoubleTapWindow) {
                                val state = latestVote.state
                                // A second tap counts as a like only while voting is allowed or
                                // the vote is not loaded yet; otherwise it falls through and is
                                // scheduled as an ordinary single tap.
                                if (state == null || state.canVote) {
                                    // Already gold replays only the burst, with no new vote. No
                                    // choice and no request in flight stores the release point and
                                    // asks for a like, and the burst waits for the LaunchedEffect.
                                    // Any other choice, or a busy vote, ends the gesture with no
                                    // callback.
                                    if (latestVote.state?.choice == "GOLD") {
                                        showBurst(upAfterRelease.position)
                                    } else if (latestVote.state?.choice == null && latestVote.busy.not()) {
                                        pendingLikePosition = upAfterRelease.position
                                        currentOnLike()
                                    }
                                    // Returning skips scheduling a single tap, so a double tap
                                    // never also fires onTap.
                                    return@awaitEachGesture
                                }
                            }
                            // Single tap fires only if no second tap follows within the double-tap timeout.
                            pendingTapJob = launch {
                                delay(viewConfiguration.doubleTapTimeoutMillis)
                                currentOnTap()
                            }
                        } else {
                            // A timeout or a moved pointer clears the pairing state and cancels
                            // any waiting tap, so the next tap starts fresh instead of forming a
                            // double tap.
                            previousTapAt = Long.MIN_VALUE
                            pendingTapJob?.cancel()
                            // Only a still pointer held past the timeout is a long press; after it
                            // fires, the lift is consumed within this gesture so it is not read as
                            // a tap.
                            if (moved.not()) {
                                currentOnLongPress()
                                waitForUpOrCancellation()?.consume()
                            }
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Each burst is keyed by its id so its Animatable and effect survive while other hearts
        // come and go; the offset subtracts 110 dp, half the 220 dp size, to centre the burst on
        // the tap point.
        hearts.forEach { heart ->
            key(heart.id) {
                val animation = remember { Animatable(0f) }
                LaunchedEffect(Unit) {
                    animation.animateTo(1f, tween(durationMillis = 620, easing = LinearEasing))
                }
                RecommendationHeartBurst(
                    modifier = Modifier
                        .offset { IntOffset((heart.position.x - 110.dp.toPx()).roundToInt(), (heart.position.y - 110.dp.toPx()).roundToInt()) }
                        .size(220.dp),
                    progress = { animation.value },
                    seed = heart.id,
                )
            }
        }
    }
}

/**
 * Draws one frame of the burst from a progress in 0..1: a fading glow, an expanding ring, twelve
 * rays with dust dots, and a bouncing, tilting gold image. progress is a lambda read only inside
 * the draw block, so animation frames redraw without recomposing.
 */
@Composable
fun RecommendationHeartBurst(modifier: Modifier, progress: () -> Float, seed: Long) {
    val goldImage = painterResource(Res.drawable.reaction_gold_ingot)
    Canvas(
        modifier = modifier
            .graphicsLayer {
                scaleX = 1.12f
                scaleY = 1.12f
            },
    ) {
        val p = progress().coerceIn(0f, 1f)
        val fade = 1f - p
        // echoAlpha holds at 1 until p reaches 0.68, then falls linearly to 0; at p = 0.84, fade
        // is 0.16 and echoAlpha is 0.5.
        val echoAlpha = (fade / 0.32f).coerceIn(0f, 1f)
        // Eases out: at p = 0.5, expansion is already 0.75.
        val expansion = 1f - fade * fade
        val accent = Color(0xFFFFBA08)
        val gold = Color(0xFFFFF4B0)
        // seed % 7 picks one of seven rotations from 0 to 1.26 radians, so neighbouring bursts
        // place their rays differently.
        val orientationJitter = (seed % 7) * 0.21f

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    accent.copy(alpha = echoAlpha * 0.24f),
                    accent.copy(alpha = echoAlpha * 0.06f),
                    Color.Transparent,
                ),
                center = center,
                radius = 84.dp.toPx(),
            ),
            radius = 84.dp.toPx(),
        )

        // The ring grows from a 34 dp to a 95 dp radius while its stroke thins from 2.3 dp to 0.8
        // dp and its alpha falls from 0.42 to 0.
        drawCircle(
            color = gold.copy(alpha = fade * 0.42f),
            radius = (34f + expansion * 61f).dp.toPx(),
            style = Stroke(width = (2.3f - p * 1.5f).dp.toPx()),
        )

        repeat(12) { index ->
            val angle = index * PI / 6 + (-PI / 2) + orientationJitter
            val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat())
            val sideDirection = Offset(-direction.y, direction.x)
            // spread cycles 0, 1, 2 around the circle, giving three ray tiers: at full expansion
            // the tips sit 75, 84 and 93 dp out, with alpha factors of 0.65, 0.8 and 0.95 of
            // echoAlpha.
            val spread = index % 3
            val streamProgress = echoAlpha * (0.65f + spread * 0.15f)
            val outerDistance = ((35f + spread * 9f) * expansion + 40f).dp.toPx()
            // The ray lengths are 5, 8 and 11 dp, shrinking to 40% of that by the end.
            val streamSpan = (5f + spread * 3f).dp.toPx() * (1f - p * 0.6f)
            val outer = center + direction * outerDistance
            val inner = outer - direction * streamSpan

            // A wide, faint line reaching 4 dp further inward gives each ray a soft halo under the
            // thin core stroke drawn next.
            drawLine(
                color = accent.copy(alpha = streamProgress * 0.22f),
                start = inner - direction * 4.dp.toPx(),
                end = outer,
                strokeWidth = 4.dp.toPx(),
                cap = StrokeCap.Round,
            )
            drawLine(
                color = if (spread == 0) gold.copy(alpha = streamProgress) else accent.copy(alpha = streamProgress),
                start = inner,
                end = outer,
                strokeWidth = (if (spread == 0) 1.7f else 2.1f).dp.toPx(),
                cap = StrokeCap.Round,
            )

            // Two dots sit 5 and 13 dp past the ray tip and 5 and 8 dp to one side, and the side
            // alternates with the parity of the index.
            repeat(2) { dustIndex ->
                drawCircle(
                    color = if (dustIndex == 0) gold.copy(alpha = streamProgress * 0.7f) else accent.copy(alpha = streamProgress * 0.7f),
                    radius = (1f - p * 0.4f) * (if (dustIndex == 0) 1.3f else 0.8f).dp.toPx(),
                    center = center + direction * (outerDistance + (5f + dustIndex * 8f).dp.toPx()) +
                        sideDirection * ((if (index % 2 == 0) 1f else -1f) * (5f + dustIndex * 3f)).dp.toPx(),
                )
            }
        }

        // The scale pops from 0.55 to 1.15 by p = 0.22, settles to 0.98 by p = 0.55, then creeps
        // to about 1.0 at the end; the pieces meet at both break points.
        val bounceScale = when {
            p < 0.22f -> 0.55f + 0.6f * (p / 0.22f)
            p < 0.55f -> 1.15f - 0.17f * ((p - 0.22f) / 0.33f)
            else -> 0.98f + 0.045f * (p - 0.55f)
        }
        // Maps the 128-unit image space so that at a bounce of 1 the image is 128 × 48 / 50 ≈ 123
        // dp wide.
        val imageScale = 48.dp.toPx() / 50f * bounceScale
        translate(center.x, center.y) {
            // The tilt relaxes to 60% of its starting angle by the end; rotation and scale pivot
            // on the burst centre because the translate moved the origin there.
            rotate(degrees = goldBurstTilt(seed) * (1f - p * 0.4f), pivot = Offset.Zero) {
                scale(imageScale, pivot = Offset.Zero) {
                    // Image is laid out 128 units wide and anchored at its visual center.
                    val imageHeight = goldImage.intrinsicSize.height * 128f / goldImage.intrinsicSize.width
                    // Places the point 64.4 units across and 55% of the way down the image on the
                    // pivot.
                    translate(left = -64.408295f, top = -imageHeight * 0.55103666f) {
                        with(goldImage) {
                            draw(Size(128f, imageHeight), alpha = echoAlpha)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Picks one of eight fixed tilts between -12 and 11 degrees with alternating signs, so consecutive
 * burst ids lean alternately left and right; a negative remainder would fall to the else branch.
 */
fun goldBurstTilt(seed: Long): Float = when ((seed % 8).toInt()) {
    0 -> -10f
    1 -> 6f
    2 -> -4f
    3 -> 11f
    4 -> -7f
    5 -> 4f
    6 -> -12f
    else -> 8f
}
