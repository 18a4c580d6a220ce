package com.obrivex.android.ui

import androidx.compose.animation.core.Transition
import androidx.compose.runtime.MutableState

// Once the navigation transition has settled, only the current page stays a motion participant.
private fun SettleMotionParticipants(
  navigationMotion: Transition<Int>,
  navigationIndex: Int,
  motionParticipants: MutableState<Set<Int>>,
) {
  // Other pages are dropped only when the transition is idle and at its target; otherwise the set
  // stays unchanged.
  if (!navigationMotion.isRunning && navigationMotion.currentState == navigationMotion.targetState) {
    motionParticipants.value = setOf(navigationIndex)
  }
}
