/*
 * Adds a modifier that turns a press into either a click or a long press, both through touch input
 * and through accessibility actions. The semantics block exposes the same callbacks to
 * accessibility, while a pointer-input loop watches each gesture on the Initial pass. A release
 * before the timeout and inside the movement slop runs the click, and leaving the slop or losing
 * the pointer cancels. Holding past the timeout fires haptics and the long press, then swallows
 * the rest of the gesture.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

@Composable
fun Modifier.reliableLongPressAction(
    label: String,
    enabled: Boolean = true,
    timeoutMillis: Long? = null,
    tapMovementSlop: Dp? = null,
    onPressChanged: (Boolean) -> Unit = {},
    onClick: (() -> Unit)? = null,
    onLongPress: () -> Unit
): Modifier {
    // rememberUpdatedState lets the long-running gesture coroutine call the latest lambdas without
    // restarting pointerInput.
    val currentOnPressChanged = rememberUpdatedState(onPressChanged)
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    val currentOnClick = rememberUpdatedState(onClick)
    val haptics = LocalHapticFeedback.current
    // The slop is converted to pixels because pointer positions are in pixels, and null falls back
    // to the platform touch slop below.
    val movementSlopPx = tapMovementSlop?.let { with(LocalDensity.current) { it.toPx() } }
    return semantics(mergeDescendants = false) {
        if (enabled) {
            currentOnClick.value?.let { click ->
                onClick(action = {
                    click()
                    true
                })
            }
            onLongClick(label = label) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                currentOnLongPress.value()
                true
            }
        }
    }.pointerInput(enabled, timeoutMillis, movementSlopPx) {
        // The keys restart the detector when enabled, timeout or slop changes, and while disabled
        // no gestures are handled.
        if (!enabled) {
            return@pointerInput
        }
        awaitEachGesture {
            // The Initial pass runs parent-first and requireUnconsumed is false, so presses are
            // seen even when children consume them.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            currentOnPressChanged.value(true)
            val movementSlop = movementSlopPx ?: viewConfiguration.touchSlop
            // A custom timeout is never shorter than 200 ms.
            val releaseBeforeTimeout = withTimeoutOrNull(
                timeoutMillis?.coerceAtLeast(200L) ?: viewConfiguration.longPressTimeoutMillis
            ) {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull TapRelease.Cancelled
                    if (!change.pressed) {
                        return@withTimeoutOrNull TapRelease.Released
                    }
                    // With a 10 px slop, a finger drifting 12 px from the down position cancels,
                    // so neither click nor long press runs.
                    if ((change.position - down.position).getDistance() > movementSlop) {
                        return@withTimeoutOrNull TapRelease.Cancelled
                    }
                }
                // The loop exits only through returns, so this value only satisfies the lambda's
                // type.
                @Suppress("UNREACHABLE_CODE")
                TapRelease.Cancelled
            }
            // Null means the timeout elapsed while the finger stayed down within the slop.
            if (releaseBeforeTimeout != null) {
                currentOnPressChanged.value(false)
                if (releaseBeforeTimeout == TapRelease.Released) {
                    currentOnClick.value?.invoke()
                }
                return@awaitEachGesture
            }
            currentOnPressChanged.value(false)
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            currentOnLongPress.value()
            // After a long press, consume the pointer's events until it is lifted.
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id }
                // Consuming the events stops children from treating the release as their own tap.
                change?.consume()
                if (change == null || !change.pressed) {
                    return@awaitEachGesture
                }
            }
        }
    }
}
