/*
 * Turns a vertical drag on the element into incremental callbacks, and reports a final distance
 * when the finger lifts. Touches are read in the Initial pass, so this runs before the element's
 * children see them. Positions are converted to root coordinates so the deltas stay correct while
 * the element moves under the finger. Horizontal movement or a second finger rejects the gesture,
 * and the optional canStart check holds the drag back.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max

@Composable
fun Modifier.commentHeaderGesture(
    onDrag: (Float) -> Unit,
    onRelease: (Float) -> Unit,
    canStart: (() -> Boolean)? = null,
): Modifier {
    // The pointerInput(Unit) block is never restarted, so these keep it calling the latest
    // callbacks.
    val drag by rememberUpdatedState(onDrag)
    val release by rememberUpdatedState(onRelease)
    val canStart by rememberUpdatedState(canStart)
    // A one-slot array is written on layout and read in the touch loop without causing
    // recomposition.
    val rootOffset = remember { Array(1) { Offset.Zero } }
    return this
        .onGloballyPositioned { rootOffset[0] = it.positionInRoot() }
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets a press still start a drag after a child has
                // consumed it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                var start = down.position + rootOffset[0]
                var last = start
                var active = false
                var rejected = false
                var tapped = false
                var totalY = 0f

                try {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // If the original pointer is missing, the loop ends with tapped false, so
                        // an active drag releases with 0.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            if (active) change.consume()
                            tapped = !rejected
                            break
                        }
                        // Once a second finger appears, the rest of the gesture is ignored until
                        // all fingers lift.
                        if (event.changes.count { it.pressed } > 1) rejected = true
                        if (rejected) continue

                        val global = change.position + rootOffset[0]
                        // While the drag may not start yet, or the pointer moves upwards, move the anchor along
                        if (!active && canStart != null && (canStart?.invoke() != true || global.y < start.y)) {
                            start = global
                            last = start
                            continue
                        }
                        val total = global - start
                        // A tie goes to horizontal: with a slop of 8px, a total of (10, 10) is
                        // rejected.
                        if (!active && abs(total.x) > viewConfiguration.touchSlop &&
                            abs(total.x) >= abs(total.y)
                        ) {
                            rejected = true
                            continue
                        }
                        if (!active && abs(total.y) > viewConfiguration.touchSlop && abs(total.y) > abs(total.x)) {
                            active = true
                        }
                        if (active) {
                            change.consume()
                            // This reports the change since the previous event, not since the
                            // anchor.
                            drag(global.y - last.y)
                            totalY = total.y
                        }
                        last = global
                    }
                } finally {
                    // This runs even when the gesture is cancelled, so an active drag always gets
                    // exactly one release.
                    if (active) {
                        // For example, at density 2 the threshold is at least 56px, so a 40px drag
                        // is released with 0.
                        val threshold = max(viewConfiguration.touchSlop, 28.dp.toPx())
                        release(if (tapped && abs(totalY) >= threshold) totalY else 0f)
                    }
                }
            }
        }
}
