package com.obrivex.android.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing

/**
 * Shared timings in milliseconds; page transitions run 80 ms longer than selection.
 */
object AppMotion {
    const val PageDurationMillis = 320
    const val SelectionDurationMillis = 240
    val easing: Easing = FastOutSlowInEasing
}
