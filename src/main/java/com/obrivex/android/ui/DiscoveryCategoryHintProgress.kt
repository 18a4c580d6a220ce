/*
 * Tracks per-owner completion of a one-time hint, caching it in memory and persisting through the
 * injected read and write functions. Writes queue in pending and are retried by flush on later
 * calls, so a failed write is not lost. Storage errors while reading count as completed.
 */
package com.obrivex.android.ui

class DiscoveryCategoryHintProgress(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit
) {
    private val completed = mutableSetOf<String>()
    private val pending = linkedMapOf<String, String>()

    fun isCompleted(owner: String?): Boolean {
        if (owner == null) return true
        flush(); if (owner in completed) return true
        return runCatching {
            when (read(key(owner))) {
                "done" -> { completed += owner; true }
                null -> {
                    // One-time migration of the legacy v1 flag
                    val legacyDone = (pending[LEGACY_MIGRATED] ?: read(LEGACY_MIGRATED)) != null
                    if (legacyDone) owner in completed
                    else {
                        val legacy = read(LEGACY)
                        if (legacy != null && legacy != "done") true
                        else { if (legacy == "done") complete(owner); enqueue(LEGACY_MIGRATED, "done"); flush(); owner in completed }
                    }
                }
                else -> true
            }
        }.getOrDefault(true)
    }

    fun complete(owner: String?) {
        if (owner == null) return
        // Completing for any owner also marks the guest owner done.
        completed += owner; completed += GUEST
        enqueue(key(owner), "done"); enqueue(key(GUEST), "done"); flush()
    }

    private fun enqueue(key: String, value: String) { pending[key] = value }
    /**
     * Writes in insertion order and stops at the first failure, leaving that entry and later ones
     * pending.
     */
    fun flush() { pending.toMap().forEach { (key, value) -> runCatching { write(key, value) }.onFailure { return }; pending.remove(key) } }
    private fun key(owner: String) = "discovery_category_hint_v2_$owner"

    companion object {
        private const val LEGACY = "discovery_category_hint_v1"
        private const val LEGACY_MIGRATED = "discovery_category_hint_v2_legacy_migrated"
        const val GUEST = "guest"

        /**
         * A pending login or a blank signed-in id gives null, which isCompleted treats as done; an
         * id "ab" becomes account_6162, its UTF-8 bytes in hex.
         */
        fun owner(userId: String?, signedIn: Boolean, pendingLogin: Boolean) = when {
            pendingLogin -> null
            !signedIn -> GUEST
            userId.isNullOrBlank() -> null
            else -> "account_" + userId.trim().encodeToByteArray().joinToString("") { it.toUByte().toString(16).padStart(2, '0') }
        }
    }
}
