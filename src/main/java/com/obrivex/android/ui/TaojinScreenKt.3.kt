package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.AppListing
import kotlinx.coroutines.Job

// Small state readers and setters used by the Taojin screen's lambdas.

private fun readFirstFlag(state: State<Boolean>): Boolean {
    // Reading value inside composition or a snapshot observer subscribes the caller, so later
    // writes trigger recomposition there.
    return state.value
}

private fun readPlayerState(state: State<WorkPlayerState>): WorkPlayerState {
    return state.value
}

private fun setPose(state: MutableState<TaojinPose>, pose: TaojinPose) {
    state.value = pose
}

private fun setJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

/**
 * Writing intValue stores the Int without boxing, unlike MutableState<Int>.
 */
private fun setCounter(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Internal, unlike the other helpers, so other files in this module can set it.
 */
internal fun setListing(state: MutableState<AppListing>, listing: AppListing) {
    state.value = listing
}

private fun readSecondFlag(state: State<Boolean>): Boolean {
    return state.value
}
