/*
 * Stops the offset Animatable's running animation, keeping whatever value it reached.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun stopOffsetAnimation(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.stop()
}
