/*
 * Keeps the latest received work slug as a pending link that destination exposes to observers
 * until one of them consumes it.
 */
package com.obrivex.android.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public object WorkDeepLink {
    private val pending = MutableStateFlow<PendingWorkLink?>(null)
    public val destination: StateFlow<PendingWorkLink?> = pending.asStateFlow()

    public fun receive(slug: String) {
        if (slug.isNotBlank()) pending.value = PendingWorkLink(slug.trim())
    }

    /**
     * Clears only while the stored value still equals link; returns false and keeps the value if a
     * different one arrived meanwhile.
     */
    public fun consume(link: PendingWorkLink): Boolean =
        pending.compareAndSet(link, null)
}
