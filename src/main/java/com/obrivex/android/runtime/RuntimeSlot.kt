/*
 * Lazily creates one instance on the given dispatcher. Later calls return it without locking.
 */
package com.obrivex.android.runtime

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** 双检锁槽，在指定调度器上懒初始化单例。 */
internal class RuntimeSlot<T>(
    private val dispatcher: CoroutineDispatcher,
) {
    @kotlin.concurrent.Volatile
    private var instance: T? = null
    private val mutex = Mutex()

    suspend fun get(createInitialized: suspend () -> T): T {
        instance?.let { return it }
        return withContext(dispatcher) {
            mutex.withLock {
                // The value is checked again under the lock, so callers queued behind the creator
                // reuse its result.
                instance?.let { return@withContext it }
                // A creator that throws stores nothing, so the next get retries.
                createInitialized().also { instance = it }
            }
        }
    }
}
