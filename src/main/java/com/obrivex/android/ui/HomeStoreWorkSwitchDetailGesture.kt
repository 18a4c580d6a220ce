/*
 * Follows one pointer from its first press to release and sorts the drag into a rightward detail
 * swipe, a leftward discover swipe or a vertical move once small thresholds are passed. Right
 * swipes are consumed and reported through startDetail once, then progressDetail on each move. On
 * exit, the finally block calls at most one of openDetail, openDiscover or cancelDetail.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.homeStoreWorkSwitchDetailGesture(
    deferDiscoverSwipe: Boolean,
    detailOpenDistancePx: Float,
    discoverThresholdPx: Float,
    canDragDetail: () -> Boolean,
    startDetail: () -> Unit,
    progressDetail: (Float) -> Unit,
    openDetail: () -> Unit,
    openDiscover: () -> Unit,
    cancelDetail: () -> Unit
) {
        // The Final pass with requireUnconsumed = false lets a press that children already
        // consumed arrive here, so the next line can reject it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
        if (down.isConsumed || !canDragDetail()) return
        var totalX = 0f
        var totalY = 0f
        var detailDragStarted = false
        // 0 = undecided, 2 = right swipe (detail), 3 = left swipe (discover), 4 = vertical
        var direction = 0
        var releasedUnconsumed = false
        try {
            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // A second finger stops tracking and leaves releasedUnconsumed false, so only
                // cancelDetail can follow.
                if (event.changes.count { it.pressed } > 1) {
                    break
                }
                if (!change.pressed) {
                    releasedUnconsumed = !change.isConsumed
                    break
                }
                val delta = change.positionChange()
                if (delta == Offset.Zero) continue
                totalX = change.position.x - down.position.x
                totalY = change.position.y - down.position.y
                // The direction is decided once and then stays fixed. Example: totalX 20 and
                // totalY 10 give 20 > 18 and 20 > 12.5, so 2; totalX 10 and totalY 15 give 4.
                if (direction == 0) {
                    direction =
                        when {
                            totalX > 0f && abs(totalX) > 18f && abs(totalX) > abs(totalY) * 1.25f -> 2
                            totalX < 0f && abs(totalX) > 18f && abs(totalX) > abs(totalY) * 1.25f -> 3
                            abs(totalY) > 12f && abs(totalY) >= abs(totalX) -> 4
                            else -> 0
                        }
                }
                // && binds tighter than ||, so right swipes are always consumed and left swipes
                // only when discover is not deferred.
                if (direction == 2 || direction == 3 && !deferDiscoverSwipe) {
                    change.consume()
                }
                if (direction == 2) {
                    if (!detailDragStarted) {
                        detailDragStarted = true
                        startDetail()
                    }
                    // Dragging back past the start reports 0, never a negative distance.
                    progressDetail(totalX.coerceAtLeast(0f))
                }
            }
        } finally {
            // Settle the gesture even when the pointer scope is cancelled
            when {
                // Opening needs a plain, unconsumed release; a cancelled scope falls through to
                // cancelDetail if a drag started.
                releasedUnconsumed && direction == 2 && totalX >= detailOpenDistancePx -> {
                    openDetail()
                }
                releasedUnconsumed && !deferDiscoverSwipe && direction == 3 && totalX <= -discoverThresholdPx -> {
                    openDiscover()
                }
                detailDragStarted -> {
                    cancelDetail()
                }
            }
        }
}
