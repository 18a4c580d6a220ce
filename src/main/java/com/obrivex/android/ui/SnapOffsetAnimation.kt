/*
 * Sets the offset Animatable to next instantly, cancelling any animation in progress.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetAnimation(offsetX: Animatable<Float, AnimationVector1D>, next: Float) {
    offsetX.snapTo(next)
}
