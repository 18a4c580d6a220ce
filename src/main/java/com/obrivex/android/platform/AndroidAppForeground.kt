/*
 * Tracks whether the app is in the foreground as a StateFlow. The flow is seeded from the process
 * lifecycle on first use, then updated by start and stop events and by `setInteractive`.
 */
package com.obrivex.android.platform

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object AndroidAppForeground : DefaultLifecycleObserver {
    private val lifecycle = ProcessLifecycleOwner.get().lifecycle
    /**
     * Seeding from the current state lets collectors see the right value before any lifecycle
     * callback arrives.
     */
    private val mutable = MutableStateFlow(
        lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    )
    val state: StateFlow<Boolean> = mutable.asStateFlow()

    init {
        // Because the observer registers in init, the first access to this object starts the
        // observation.
        lifecycle.addObserver(this)
    }

    // While a game ad presentation is active, inactive signals are ignored;
    // active signals always apply.
    fun setInteractive(active: Boolean) {
        if (active || !GameAdPresentation.active) mutable.value = active
    }

    override fun onStart(owner: LifecycleOwner) {
        mutable.value = true
    }

    override fun onStop(owner: LifecycleOwner) {
        mutable.value = false
    }
}
