/*
 * Builds a modifier that lets scrollable content be overscrolled with a rubber-band stretch and
 * then springs it back. A nested scroll connection turns leftover user scroll into a shared pull
 * offset, capped at 80dp. When the finger reverses, it hands that pull back first. A fling or the
 * end of a drag launches a spring animation of the pull to zero. The animation is held as a job so
 * a new touch or disposal can cancel it. A graphics layer reads the pull each frame to move and
 * stretch the content.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun rememberCreatorElasticModifier(): Modifier {
    val scope = rememberCoroutineScope()
    val maxPullPx = with(LocalDensity.current) { 80.dp.toPx() }
    val pull = remember { mutableFloatStateOf(0f) }
    val rebound = remember { mutableStateOf<Job?>(null) }

    val elasticScroll = remember(maxPullPx) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                rebound.value?.cancel()
                // Only scroll opposite to the current pull is taken here; with pull 30 and
                // available -50, -30 is released, the pull becomes 0, and the remaining -20 passes
                // on to the child.
                if (pull.floatValue * available.y >= 0f || pull.floatValue == 0f) return Offset.Zero
                val released = if (pull.floatValue > 0f) {
                    available.y.coerceAtLeast(-pull.floatValue)
                } else {
                    available.y.coerceAtMost(-pull.floatValue)
                }
                pull.floatValue += released
                return Offset(0f, released)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                if (source != NestedScrollSource.UserInput || available.y == 0f) return Offset.Zero
                // Resistance drops from 0.48 toward zero as the pull nears its cap; with a 200px
                // cap and a pull of 100, a leftover 50px adds only 12px.
                val progress = (abs(pull.floatValue) / maxPullPx).coerceIn(0f, 1f)
                val resistance = (1f - progress) * 0.48f
                pull.floatValue = (pull.floatValue + available.y * resistance)
                    .coerceIn(-maxPullPx, maxPullPx)
                // All leftover user scroll is reported as consumed, so ancestors receive none of
                // it while the content stretches.
                return Offset(0f, available.y)
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // While stretched, the whole fling velocity is swallowed so the child does not
                // fling, and the pull springs back instead.
                if (pull.floatValue == 0f) return Velocity.Zero
                release()
                return available
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // Starts a rebound for any pull still left after the fling, unless one is already
                // running.
                if (pull.floatValue != 0f && rebound.value?.isActive != true) release()
                return Velocity.Zero
            }

            private fun release() {
                rebound.value?.cancel()
                rebound.value = scope.launch {
                    animate(
                        initialValue = pull.floatValue,
                        targetValue = 0f,
                        animationSpec = spring(dampingRatio = 0.78f, stiffness = 260f)
                    ) { value, _ -> pull.floatValue = value }
                    // Reached only if the spring was not cancelled; a cancelled rebound leaves the
                    // pull where the new gesture found it.
                    pull.floatValue = 0f
                }
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Stops the rebound from writing to the pull once this leaves composition.
            rebound.value?.cancel()
        }
    }

    return Modifier
        .nestedScroll(elasticScroll)
        .graphicsLayer {
            val progress = (abs(pull.floatValue) / maxPullPx).coerceIn(0f, 1f)
            translationY = pull.floatValue * 0.65f
            // At full pull the content is 7% taller and 1.5% narrower, and it moves 65% of the
            // pull distance.
            scaleY = 1f + 0.07f * progress
            scaleX = 1f - 0.015f * progress
            // The stretch grows from the top edge for a positive pull and from the bottom edge for
            // a negative one.
            transformOrigin = TransformOrigin(0.5f, if (pull.floatValue >= 0f) 0f else 1f)
        }
}
