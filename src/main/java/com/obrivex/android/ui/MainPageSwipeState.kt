/*
 * Tracks a horizontal swipe between main pages and animates it into place. Callers set current,
 * width, density, prepare and select first. Each drag moves offset and chooses a preview page
 * beside current, and translation turns that state into an x shift for each page. finish asks
 * shouldCommitMainPageSwipe whether to switch pages, then springs offset to plus or minus width or
 * back to zero, and on a commit calls select and moves current. interrupt, finish and reset all
 * bump generation, so a cancelled animation leaves newer state alone.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

class MainPageSwipeState(
    private val scope: CoroutineScope
) {
    var current: MainPage? = null
    var width = 0f
    var density = 1f
    var preview by mutableStateOf<MainPage?>(null)
        private set
    var offset by mutableFloatStateOf(0f)
        private set
    var settling by mutableStateOf(false)
        private set
    var touching by mutableStateOf(false)
        internal set

    var prepare: (MainPage) -> Unit = {}
    var select: (MainPage) -> Unit = {}

    // Bumped on every interrupt/finish/reset so stale animations skip their cleanup.
    private var generation = 0L
    private var job: Job? = null

    /**
     * Cancels any settle and returns the live offset so a new drag can pick up where the page is;
     * preview is kept, and the generation bump stops the cancelled job's cleanup from clearing it.
     */
    fun interrupt(): Float {
        generation++
        job?.cancel()
        job = null
        settling = false
        return offset
    }

    /**
     * A zero distance only zeroes offset and keeps preview; with no current page or no neighbor in
     * that direction the drag is ignored, and prepare runs only when the preview page changes.
     */
    fun drag(distance: Float) {
        if (distance == 0f) {
            offset = 0f
            return
        }
        val source = current ?: return
        val next = source.neighbor(distance) ?: return
        if (next != preview) {
            prepare(next)
            preview = next
        }
        // Clamped to one page width, so with width 1080 a 1500 drag gives 1080.
        offset = distance.coerceIn(-width, width)
    }

    fun finish(
        velocity: Float = 0f,
        cancelled: Boolean = false
    ) {
        // With no preview page there is nothing to settle.
        preview ?: return
        generation++
        job?.cancel()
        val run = generation
        val source = preview
        val commit = !cancelled &&
            shouldCommitMainPageSwipe(offset, velocity, width, density)
        // Committing moves to a full width in the swipe's direction, so offset -300 with width
        // 1080 targets -1080.
        val target = if (commit) sign(offset) * width else 0f

        // Already within density of the target, so settle at once without launching an animation.
        if (abs(offset - target) <= density) {
            if (commit && source != null) {
                select(source)
                current = source
            }
            offset = 0f
            preview = null
            settling = false
            job = null
            return
        }

        // Initial velocity is capped at 5 spans per second on commit (width 1080 gives 5400) or
        // about 31.6 times the distance on a snap back.
        val span = if (commit) width else abs(offset)
        val velocityLimit = span * if (commit) 5f else sqrt(1_000f)
        settling = true
        job = scope.launch {
            try {
                animate(
                    initialValue = offset,
                    targetValue = target,
                    initialVelocity = if (cancelled) {
                        0f
                    } else {
                        velocity.coerceIn(-velocityLimit, velocityLimit)
                    },
                    animationSpec = spring(
                        dampingRatio = 1f,
                        stiffness = 1_000f,
                        visibilityThreshold = density
                    )
                ) { value, _ ->
                    offset = value.coerceIn(-width, width)
                }
                // Commits only if no newer interrupt, finish or reset came in; select runs before
                // current changes.
                if (run == generation && commit && source != null) {
                    select(source)
                    current = source
                }
            } finally {
                // The finally block also runs on cancellation, and the generation check keeps it
                // from clearing a newer gesture's state.
                if (run == generation) {
                    offset = 0f
                    preview = null
                    settling = false
                    job = null
                }
            }
        }
    }

    fun reset() {
        generation++
        job?.cancel()
        job = null
        offset = 0f
        preview = null
        settling = false
    }

    /**
     * Current page follows offset; preview sits one width further along, on the right if its
     * ordinal is higher, so width 1000 and offset -300 put it at 700.
     */
    fun translation(page: MainPage?): Float = when (page) {
        null -> 0f
        current -> offset
        preview -> {
            val source = current?.ordinal ?: 0
            offset + if (page.ordinal > source) width else -width
        }
        else -> 0f
    }
}
