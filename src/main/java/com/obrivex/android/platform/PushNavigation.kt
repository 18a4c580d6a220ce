/*
 * Validates incoming push fields into a PushDestination and holds at most one pending destination
 * in a StateFlow for observers. receive replaces the pending value, and invalid input clears it to
 * null. consume clears it only if it still equals the given destination.
 */
package com.obrivex.android.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PushNavigation {
    private val id = Regex("^[A-Za-z0-9_-]{1,128}$")
    private val _pending = MutableStateFlow<PushDestination?>(null)
    val pending: StateFlow<PushDestination?> = _pending.asStateFlow()

    /** Accepts only ids made of letters, digits, '_' and '-' (1 to 128 characters). */
    fun parse(target: String?, recipient: String?, conversation: String?, announcement: String? = null): PushDestination? {
        // A missing or malformed recipient rejects every target before the target is looked at.
        val recipientValue = recipient?.takeIf { id.matches(it) } ?: return null
        return when (target) {
            "notifications" -> PushDestination(recipientValue)
            "conversation" -> conversation?.takeIf { id.matches(it) }?.let { PushDestination(recipientValue, it) }
            "announcement" -> announcement?.takeIf { id.matches(it) }?.let { PushDestination(recipientValue, announcementId = it) }
            else -> null
        }
    }

    fun receive(target: String?, recipient: String?, conversation: String?, announcement: String? = null) {
        _pending.value = parse(target, recipient, conversation, announcement)
    }

    fun consume(destination: PushDestination) {
        // Comparing first keeps a newer destination, received after the caller read this one, from
        // being dropped.
        if (_pending.value == destination) _pending.value = null
    }
}
