/*
 * Holds at most 32 pending share callbacks by id and runs a callback only when its share is
 * confirmed.
 */
package com.obrivex.android.ui

class ShareReceipts(private val now: () -> Long) {
    private data class Pending(val created: Long, val delivered: () -> Unit)
    private val pending = linkedMapOf<String, Pending>()
    fun register(id: String, delivered: () -> Unit) {
        /**
         * When 32 are pending, drops the earliest inserted id, even if this id is already pending.
         */
        prune(); if (pending.size >= 32) pending.remove(pending.keys.first())
        pending[id] = Pending(now(), delivered)
    }
    fun complete(id: String, confirmed: Boolean) {
        prune(); val request = pending.remove(id) ?: return
        if (confirmed) request.delivered()
    }
    /**
     * Removes entries whose age in now() units is 900,000 or more.
     */
    private fun prune() { pending.entries.removeAll { now() - it.value.created >= 900_000 } }
}
