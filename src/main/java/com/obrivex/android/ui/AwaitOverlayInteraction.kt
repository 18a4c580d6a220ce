/*
 * Keeps the recommendation overlay revealed while a pointer gesture is down on the modified
 * element. The modifier runs one gesture loop at a time, calling begin on the first down and end
 * once no pointer is pressed. In reveal-only mode every change is consumed in the Initial pass,
 * before children see it.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.awaitOverlayInteraction(
    interactions: RecommendationOverlayInteractions,
    currentRevealOnly: State<() -> Boolean>,
) {
    // requireUnconsumed set to false with the Initial pass catches the down even if a child would
    // consume it.
    val firstDown = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Read after the first down so the latest reveal-only predicate is used.
    val revealOnly = currentRevealOnly.value()
    if (revealOnly) {
        firstDown.consume()
    }
    interactions.begin()
    // end sits in finally so it also runs when the gesture coroutine is cancelled, keeping begin
    // and end paired.
    try {
        var event = awaitPointerEvent(pass = PointerEventPass.Initial)
        while (true) {
            if (revealOnly) {
                event.changes.forEach { it.consume() }
            }
            // With two fingers down and one lifted, a change is still pressed, so the loop keeps
            // waiting.
            if (event.changes.none { it.pressed }) break
            event = awaitPointerEvent(pass = PointerEventPass.Initial)
        }
    } finally {
        interactions.end()
    }
}

/** Holds the overlay revealed while a gesture is down on this element; reveal-only gestures stay from the children. */
@Composable
fun Modifier.observeOverlayInteraction(
    interactions: RecommendationOverlayInteractions,
    revealOnly: () -> Boolean = { false },
): Modifier {
    // A new predicate takes effect without restarting pointerInput, which is keyed only on
    // interactions.
    val currentRevealOnly = rememberUpdatedState(revealOnly)
    return pointerInput(interactions) { awaitEachGesture { awaitOverlayInteraction(interactions, currentRevealOnly) } }
}
