/*
 * Turns horizontal drags into page swipes for two paging views. The main-page modifier follows one
 * pointer per gesture and decides whether the gesture is horizontal. It then sends the running
 * offset to MainPageSwipeState.drag and, on release, passes the velocity and a cancel flag to
 * finish; touching stays true for the whole gesture. The shelf modifier scrolls a PagerState
 * directly with raw deltas and animates to a page once the gesture ends. shouldCommitMainPageSwipe
 * decides whether a release turns the page.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Offsets smaller than a hundredth are treated as zero, so tiny float noise does not count as a
 * direction.
 */
internal fun normalizedMainPageDistance(distance: Float): Float =
    if (kotlin.math.abs(distance) < 0.01f) 0f else distance

/**
 * A negative drag leads to the next entry and a positive drag to the previous one; a zero drag, or
 * a step past either end, gives null.
 */
internal fun MainPage.neighbor(drag: Float): MainPage? =
    MainPage.entries.getOrNull(ordinal + if (drag < 0f) 1 else -1)?.takeIf { drag != 0f }

internal fun shouldCommitMainPageSwipe(distance: Float, velocity: Float, width: Float, density: Float): Boolean {
    if (width <= 0f) return false
    // Example: a width of 1080 at density 2.75 gives 237.6, which lies inside the 154 to 308
    // clamp, so a slow release must travel that far to commit.
    val threshold = (width * 0.22f).coerceIn(56f * density, 112f * density)
    val minDistance = 24f * density
    val minVelocity = density * 650f
    // A fast fling commits only when it moves the same way as the drag, so flicking back cancels
    // even after a long drag; otherwise distance alone decides.
    return if (abs(distance) >= minDistance && abs(velocity) >= minVelocity) distance * velocity > 0f
    else abs(distance) >= threshold
}

internal fun Modifier.mainPageSwipe(
    state: MainPageSwipeState,
    enabled: Boolean,
    bottomInset: Float = 0f,
): Modifier {
    if (!enabled) return this
    return pointerInput(state, bottomInset) {
        awaitEachGesture {
            val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
            // A down inside the bottom inset strip starts no gesture here.
            if (first.position.y >= size.height - bottomInset) return@awaitEachGesture
            state.touching = true
            var horizontal = false
            var base = 0f
            val settling = state.settling
            // Catching the page while it settles continues from the interrupted offset and skips
            // the direction test.
            if (settling) {
                base = state.interrupt()
                first.consume()
                horizontal = true
            }
            val touchStart = first.position
            val velocity = VelocityTracker().apply { addPointerInputChange(first) }
            var canceled = false
            var completed = false
            try {
                try {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        val change = event.changes.firstOrNull { it.id == first.id }
                        // Gives up if the tracked pointer vanishes, a second finger is pressed, or
                        // the change was consumed; during a settle, a consumed change is tolerated
                        // while it is still pressed.
                        if (change == null || event.changes.count { it.pressed } > 1 ||
                            (change.isConsumed && (!settling || !change.pressed))
                        ) {
                            canceled = true
                            break
                        }
                        velocity.addPointerInputChange(change)
                        val displacement = change.position - touchStart
                        val distance = normalizedMainPageDistance(base + displacement.x)
                        // A release before the gesture turns horizontal ends quietly, without
                        // calling finish.
                        if (!change.pressed && !horizontal) break
                        if (!horizontal) {
                            // Vertical movement wins ties once it passes the slop; horizontal
                            // needs the slop, 1.3 times the vertical travel, and a neighbour in
                            // that direction.
                            if (abs(displacement.y) > viewConfiguration.touchSlop && abs(displacement.y) >= abs(displacement.x)) break
                            if (abs(displacement.x) <= viewConfiguration.touchSlop) continue
                            if (abs(displacement.x) <= abs(displacement.y) * 1.3f) continue
                            if (state.current?.neighbor(distance) == null) break
                            horizontal = true
                        }
                        // Dragging toward a missing neighbour resets the offset and finishes as
                        // canceled.
                        if (distance != 0f && state.current?.neighbor(distance) == null) {
                            state.drag(0f)
                            canceled = true
                            break
                        }
                        change.consume()
                        state.drag(distance)
                        if (!change.pressed) break
                    }
                    completed = true
                } finally {
                    // A gesture interrupted by an exception counts as canceled.
                    if (horizontal) state.finish(velocity.calculateVelocity().x, canceled || !completed)
                }
                // Swallow the rest of the gesture until every pointer is lifted.
                while (currentEvent.changes.any { it.pressed }) awaitPointerEvent(PointerEventPass.Final)
            } finally {
                state.touching = false
            }
        }
    }
}

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
internal fun Modifier.discoveryShelfSwipe(pager: PagerState, scope: CoroutineScope): Modifier =
    pointerInput(pager) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val tracker = VelocityTracker().apply { addPointerInputChange(down) }
            val base = pager.currentPage
            var target = base
            var destination = base
            var decided = false
            try {
                while (true) {
                    // Only single-pointer events are followed; zero or several changes end the
                    // gesture.
                    val change = awaitPointerEvent().changes.singleOrNull() ?: break
                    if (change.id != down.id || change.isConsumed) break
                    val displacement = change.position - down.position
                    tracker.addPointerInputChange(change)
                    if (!decided) {
                        if (!change.pressed || (abs(displacement.y) > viewConfiguration.touchSlop && abs(displacement.y) >= abs(displacement.x))) break
                        if (abs(displacement.x) <= viewConfiguration.touchSlop || abs(displacement.x) <= abs(displacement.y) * 1.3f) continue
                        decided = true
                        target = base + if (displacement.x < 0f) 1 else -1
                        // An out-of-range target ends the gesture, and the finally block then
                        // launches no animation.
                        if (target !in 0 until pager.pageCount) break
                        pager.requestScrollToPage(pager.currentPage, pager.currentPageOffsetFraction)
                    }
                    change.consume()
                    val width = pager.layoutInfo.pageSize.toFloat()
                    if (width <= 0f) break
                    val pageDelta = target - base
                    // With pageDelta 1 and width 1000, a dx of -300 gives 0.3, while a dx of +100
                    // is clamped to 0.
                    val distance = (-displacement.x / width).coerceIn(minOf(0, pageDelta).toFloat(), maxOf(0, pageDelta).toFloat())
                    // Moves by the gap between the wanted position and the current one: with base
                    // 2, distance 0.3 and the pager at page 2 offset 0.1, it dispatches 200 px.
                    pager.dispatchRawDelta((base + distance - pager.currentPage - pager.currentPageOffsetFraction) * width)
                    if (!change.pressed) {
                        // Unless the release passes the commit test, destination stays at base, so
                        // the finally block snaps back.
                        if (distance != 0f && shouldCommitMainPageSwipe(displacement.x, tracker.calculateVelocity().x, width, density)) destination = target
                        break
                    }
                }
            } finally {
                // Settle on the committed page, or snap back to the starting one.
                if (target != base && target in 0 until pager.pageCount) scope.launch { pager.animateScrollToPage(destination) }
            }
        }
    }
