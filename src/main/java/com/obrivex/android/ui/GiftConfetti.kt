package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Fixed parameters for one confetti piece.
 */
private data class GiftConfetti(
    val vx: Float,
    val vy: Float,
    val originX: Float,
    val delay: Float,
    val spin: Float,
    val size: Float,
    val depth: Float,
    val kind: Int,
    val color: Color,
    val tumble: Float,
    val pitch: Float,
)
