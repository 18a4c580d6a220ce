package com.obrivex.android.ui

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

private class CreatorOffsetSpec(
    private val gestureHandoff: MainPageMotionHandoff
) : @Composable (Transition.Segment<Int>) -> FiniteAnimationSpec<Float> {
    @Composable
    override fun invoke(segment: Transition.Segment<Int>): FiniteAnimationSpec<Float> {
        val target = gestureHandoff.target
        // A null target means no gesture handoff is in flight. A handoff aimed at a different
        // state also gets the full 320 ms tween instead of a jump.
        return if (target == null || target != segment.targetState) {
            tween(durationMillis = 320, easing = AppMotion.easing)
        } else {
            // The gesture handoff already targets this state, so jump there.
            snap()
        }
    }
}

/** The spec of one segment of the retained pages' motion: snapped when a swipe already got there. */
@Composable
internal fun MainPageMotionHandoff.segmentSpec(segment: Transition.Segment<Int>): FiniteAnimationSpec<Float> =
    CreatorOffsetSpec(this)(segment)
