package com.obrivex.android.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Drives the master→detail slide. `fraction`: -1 = detail off-screen, 0 = fully open.
// A drag tracks the finger; settling animates the remainder over a tween so it never
// jumps. `displayed` stays true during any close animation and only clears on a
// completed close.
internal class HomeDetailMotion(private val scope: CoroutineScope) {
    var fraction by mutableFloatStateOf(-1f)
        private set

    var displayed by mutableStateOf(false)
        private set

    // Bumped by every begin/settle. An in-flight `animate` compares against its own starting
    // value and stops applying once a newer interaction supersedes it, so the two don't visibly fight.
    private var generation = 0L
    private var animation: Job? = null

    fun beginDrag(initial: Float? = null): Float {
        generation += 1
        animation?.cancel()
        animation = null
        displayed = true
        // With no initial value, the drag resumes from wherever a cancelled animation left
        // fraction.
        if (initial != null) fraction = initial.coerceIn(-1f, 0f)
        return fraction
    }

    fun dragTo(value: Float) {
        // Clamped so dragging past either edge pins fraction at -1 or 0.
        fraction = value.coerceIn(-1f, 0f)
    }

    /**
     * Animate from the current [fraction] to 0f (open) or -1f (close). Calls [onClosed]
     * only when a close completes; a superseding begin/settle bumps [generation] so the
     * stale one's completion can't fire.
     */
    fun settle(open: Boolean, onClosed: () -> Unit = {}) {
        generation += 1
        val ownGeneration = generation
        animation?.cancel()
        displayed = true
        val destination = if (open) 0f else -1f
        val from = fraction
        // A settle already within 0.0001 of its target finishes synchronously: no coroutine is
        // launched, and a close calls onClosed before settle returns.
        if (abs(from - destination) < 0.0001f) {
            fraction = destination
            displayed = open
            animation = null
            if (!open) onClosed()
            return
        }
        animation = scope.launch {
            animate(
                initialValue = from,
                targetValue = destination,
                animationSpec = tween(
                    durationMillis = 320,
                    easing = AppMotion.easing,
                ),
            ) { value, _ ->
                if (generation == ownGeneration) fraction = value
            }
            // Reached only when animate runs to the end, because cancelling the job throws out of
            // animate first. The snap sets the exact endpoint rather than relying on the last
            // frame.
            if (generation == ownGeneration) {
                fraction = destination
                displayed = open
                animation = null
                if (!open) onClosed()
            }
        }
    }
}
