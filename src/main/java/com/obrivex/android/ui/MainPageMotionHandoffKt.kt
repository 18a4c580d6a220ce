/*
 * Remembers one handoff and clears its target once navigation has settled on it, or at once if
 * navigation heads elsewhere.
 */
@file:JvmName("MainPageMotionHandoffKt")

package com.obrivex.android.ui

import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

@Composable
fun rememberMainPageMotionHandoff(
    navigation: Transition<Int>
): MainPageMotionHandoff {
    val handoff = remember { MainPageMotionHandoff() }
    // Restarts when either target changes, cancelling any earlier wait.
    LaunchedEffect(navigation.targetState, handoff.target) {
        val target = handoff.target ?: return@LaunchedEffect
        // Waits until the transition sits idle at the target; when navigation targets another
        // page, the target is cleared immediately.
        if (navigation.targetState == target) {
            snapshotFlow {
                navigation.currentState == target &&
                    navigation.targetState == target &&
                    !navigation.isRunning
            }.first { it }
        }
        handoff.clear()
    }
    return handoff
}
