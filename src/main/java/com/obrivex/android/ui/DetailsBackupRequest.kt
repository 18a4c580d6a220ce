package com.obrivex.android.ui

// Hands out one ticket at a time; a ticket can be claimed once and is released by finish().
internal class DetailsBackupRequest {
    private var current: Long? = null
    private var claimed = false
    private var generation = 0L
    private var disposed = false

    /**
     * Returns null while a ticket is still outstanding or after dispose(); tickets count up from
     * 1.
     */
    fun begin(): Long? {
        if (disposed || current != null) return null
        return (generation + 1).also {
            generation = it
            current = it
            claimed = false
        }
    }

    fun claim(token: Long?): Boolean {
        if (disposed || token == null || token != current || claimed) return false
        claimed = true
        return true
    }

    fun finish(token: Long?) {
        // A stale or null token is ignored, so an old request cannot release a newer one.
        if (token != null && current == token) current = null
    }

    fun dispose() {
        disposed = true
        current = null
    }
}
