package com.obrivex.android.ui

data class PendingWorkReaction(
    val desired: Boolean,
    val confirmed: ConfirmedWorkReaction
) {
    // Upper bound is the largest integer a double represents exactly.
    val displayCount: Long
        get() = if (confirmed.count < 0 || confirmed.selected == null) {
            // A negative count or an unknown prior selection is shown as is. Otherwise the
            // confirmed selection is swapped for the desired one, e.g. count 5, selected true,
            // desired false gives 4.
            confirmed.count
        } else {
            (confirmed.count + (if (desired) 1L else 0L) - (if (confirmed.selected) 1L else 0L))
                .coerceIn(0L, 9_007_199_254_740_991L)
        }
}
