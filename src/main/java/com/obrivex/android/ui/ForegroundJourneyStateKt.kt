/*
 * Maps each player phase to the stage label used in journey signals.
 */
package com.obrivex.android.ui

internal fun journeyPlaybackStage(phase: WorkPlayerPhase): String = when (phase) {
    WorkPlayerPhase.Connecting -> "PLAY_LOADING"
    WorkPlayerPhase.Running -> "PLAY"
    WorkPlayerPhase.Failed -> "PLAY_FAILED"
}
