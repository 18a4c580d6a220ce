/*
 * Arbitrates screen orientation among several owners, each holding one request. The newest host
 * request wins, otherwise the newest request of any kind. The orientation read before the first
 * request is put back once the last one is released.
 */
package com.obrivex.android.ui

import java.util.LinkedHashMap

internal class RuntimeOrientationController(
    private val readOrientation: () -> Int,
    private val writeOrientation: (Int) -> Unit
) {

    private data class Request(
        val orientation: Int,
        val host: Boolean
    )

    /**
     * Insertion order is kept, so updating an existing owner keeps its original position rather
     * than moving it last.
     */
    private val requests = LinkedHashMap<Any, Request>()
    private var shellOrientation: Int? = null

    fun update(owner: Any, orientation: String, host: Boolean = true) {
        if (requests.isEmpty()) {
            shellOrientation = readOrientation()
        }
        requests[owner] = Request(
            orientation = androidRuntimeOrientation(orientation),
            host = host
        )
        applyCurrent()
    }

    fun release(owner: Any) {
        // Applies before clearing shellOrientation, because applyCurrent falls back to it when the
        // map is empty.
        if (requests.remove(owner) == null) return
        applyCurrent()
        if (requests.isEmpty()) {
            shellOrientation = null
        }
    }

    /**
     * Skips the write when the current orientation already matches.
     */
    private fun applyCurrent() {
        val target = requests.values
            .lastOrNull { it.host }
            ?.orientation
            ?: requests.values.lastOrNull()?.orientation
            ?: shellOrientation
            ?: return
        if (readOrientation() != target) {
            writeOrientation(target)
        }
    }
}
