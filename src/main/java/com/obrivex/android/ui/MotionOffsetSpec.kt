package com.obrivex.android.ui

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/**
 * Picks the spec for each change of the motion index. It reads gestureHandoff.target per segment,
 * so the target must be set before the index changes for the snap to apply.
 */
private class MotionOffsetSpec(private val gestureHandoff: MainPageMotionHandoff) {
  // A gesture that already handed off to this target snaps; any other change animates.
  @Composable
  operator fun invoke(segment: Transition.Segment<Int>): FiniteAnimationSpec<Float> = if (gestureHandoff.target == segment.targetState) {
    snap()
  } else {
    tween(320, easing = AppMotion.easing)
  }
}
