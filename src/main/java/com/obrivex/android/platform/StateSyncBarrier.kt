/*
 * Lets readers detect whether a load overlapped a write. Each write bumps the revision on entry
 * and exit, and settled publishes the revision once no write remains active.
 */
package com.obrivex.android.platform

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class StateSyncBarrier {
    private var revision = 0L
    private var writes = 0
    private val _settled = MutableStateFlow(0L)
    val settled: StateFlow<Long> = _settled
    val busy: Boolean get() = writes > 0

    /**
     * Snapshots revision and idleness now; the returned check passes only if no write ran then or
     * now and none started since.
     */
    fun read(): () -> Boolean {
        val expected = revision
        val idle = !busy
        return { idle && !busy && revision == expected }
    }

    // Retries the load until no write overlapped it; gives up once the read target changes.
    suspend fun <T> readConsistent(current: () -> Boolean, load: suspend () -> T): T {
        while (true) {
            currentCoroutineContext().ensureActive()
            if (!current()) throw CancellationException("读取目标已变化")
            // Polls every 25 ms while a write runs rather than loading data it would discard.
            if (busy) { delay(25); continue }
            val readCurrent = read()
            val value = load()
            if (!current()) throw CancellationException("读取目标已变化")
            if (readCurrent()) return value
        }
    }

    suspend fun <T> write(block: suspend () -> T): T {
        revision += 1
        writes += 1
        try {
            return block()
        } finally {
            writes -= 1
            revision += 1
            // Nested writes publish only when the outermost one finishes.
            if (!busy) _settled.value = revision
        }
    }
}
