/*
 * Tracks one finger that drags a detail view horizontally, streaming the clamped offset to
 * offsetDelegate and finishing with closeDelegate or cancelDelegate. The down is caught in the
 * Initial pass even if already consumed, while moves are read in the Final pass after children.
 * Each delegate is a State read at call time, so the latest lambdas apply.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs
import kotlin.ranges.coerceAtMost

internal suspend fun AwaitPointerEventScope.detectHomeStoreDetailSwipeBack(
    closeDistancePx: Float,
    cancelDelegate: State<() -> Unit>,
    startDelegate: State<() -> Float>,
    offsetDelegate: State<(Float) -> Unit>,
    closeDelegate: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val startX = down.position.x
    val startY = down.position.y
    var mode = SwipeIdle
    var startOffset = 0f
    var dragOffset = 0f
    var shouldCloseOnUp = false
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
            if (event.changes.count { it.pressed } > 1) break

            if (!tracked.pressed) {
                shouldCloseOnUp = !tracked.isConsumed
                break
            }

            if (tracked.isConsumed) {
                // Another handler took the pointer; marking the gesture yielded keeps finally from
                // cancelling a second time.
                if (mode == SwipeDetail) cancelDelegate.value()
                mode = SwipeYielded
                break
            }

            val change = tracked.positionChange()
            if (change == Offset.Zero) continue

            val dx = tracked.position.x - startX
            val dy = tracked.position.y - startY
            val absX = abs(dx)
            val absY = abs(dy)
            if (mode == SwipeIdle) {
                mode = if (shouldHandleDetailSwipeBack(dx, dy, false)) {
                    SwipeDetail
                } else if (absY > 16f && absY >= absX) {
                    SwipeYielded
                } else {
                    SwipeIdle
                }
                if (mode == SwipeDetail) startOffset = startDelegate.value()
            }

            if (mode == SwipeDetail) {
                tracked.consume()
                // With startOffset 0 and dx -150 the offset is -150; with startOffset -30 and dx
                // 40 it clamps to 0.
                dragOffset = (startOffset + dx).coerceAtMost(0f)
                offsetDelegate.value(dragOffset)
            }
        }
    } finally {
        // Closes only on an unconsumed release past the distance, e.g. -150 against 120; any other
        // end of a drag, including cancellation, calls cancel.
        if (shouldCloseOnUp && mode == SwipeDetail && dragOffset <= -closeDistancePx) {
            closeDelegate.value()
        } else if (mode == SwipeDetail) {
            cancelDelegate.value()
        }
    }
}

private const val SwipeIdle = 0
private const val SwipeDetail = 1
private const val SwipeYielded = 2
