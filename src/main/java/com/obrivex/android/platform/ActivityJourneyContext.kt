/*
 * Keeps at most one bound visit and returns it only while it still holds. `capture` rechecks the
 * pending login, the account version, the allowed check and the ID format, and yields null if any
 * check fails or throws.
 */
package com.obrivex.android.platform

internal class ActivityJourneyContext(
    private val accountVersion: () -> Long,
    private val pendingLogin: () -> Boolean
) {
    @Volatile private var binding: Binding? = null

    fun activate(visit: ActivityJourneyVisit, allowed: () -> Boolean) {
        binding = Binding(visit, allowed)
    }

    fun deactivate(visit: ActivityJourneyVisit) {
        // The identity check means a late `deactivate` for an older visit leaves a newer binding
        // in place.
        if (binding?.visit === visit) binding = null
    }

    fun capture(): ActivityJourneyVisit? = runCatching {
        val active = binding ?: return null
        val visit = active.visit
        if (pendingLogin() || visit.accountVersion != accountVersion() || !active.allowed()) return null
        visit.takeIf {
            Regex("[a-f0-9]{32}").matches(it.visitorId) &&
                    Regex("[a-f0-9]{32}").matches(it.sessionId) &&
                    it.platform in setOf("ANDROID", "IOS")
        }
    }.getOrNull()

    private class Binding(
        val visit: ActivityJourneyVisit,
        val allowed: () -> Boolean
    )
}
