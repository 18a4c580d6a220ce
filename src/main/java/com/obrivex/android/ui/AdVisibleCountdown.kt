/*
 * Counts down a duration only while frames arrive. Each frame call subtracts the time since the
 * previous frame, and pause forgets that timestamp, so paused time is never counted.
 */
package com.obrivex.android.ui

internal class AdVisibleCountdown(private val durationMillis: Long = 5_000L) {
    private var remainingNanos = durationMillis * 1_000_000L
    private var previousNanos: Long? = null

    // Rounded up so a partly elapsed millisecond still counts as remaining.
    val remainingMillis: Long
        get() = (remainingNanos + 999_999L) / 1_000_000L

    fun pause() {
        previousNanos = null
    }

    fun frame(nowNanos: Long): Long {
        // The first frame after creation or pause only records its timestamp.
        previousNanos?.let { previous ->
            remainingNanos = (remainingNanos - (nowNanos - previous).coerceAtLeast(0L)).coerceAtLeast(0L)
        }
        previousNanos = nowNanos
        return remainingMillis
    }
}
