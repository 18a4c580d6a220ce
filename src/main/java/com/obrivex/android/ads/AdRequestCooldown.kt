/*
 * Grants permits no closer together than intervalMs on the injected clock, suspending callers
 * until their turn. The check and the recording of the grant happen together under the lock, so
 * two concurrent callers cannot both be granted within one interval. The delay happens outside the
 * lock and the loop then checks again, because another caller may take the slot during the wait.
 */
package com.obrivex.android.ads

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/** Request gate that hands out permits no closer together than [intervalMs]. */
class AdRequestCooldown(
    private val now: () -> Long,
    private val intervalMs: Long = 20_000L,
) {
        /**
         * A null lastRequestAt means no permit has been granted yet, so the first call passes at
         * once.
         */
        private val lock = Any(); private var lastRequestAt: Long? = null

        init {
                require(intervalMs >= 0L)
        }

        suspend fun awaitPermit() {
                val context = currentCoroutineContext()
                while (true) {
                        context.ensureActive()
                        val wait =
                                synchronized(lock) {
                                        context.ensureActive()
                                        val present = now()
                                        val previous = lastRequestAt
                                        // With an interval of 20000, a last grant at 1000 and a
                                        // present time of 6000, the remaining wait is 15000; once
                                        // 20000 or more has passed, it clamps to 0.
                                        val remaining =
                                                if (previous != null) {
                                                        (intervalMs - (present - previous))
                                                                .coerceAtLeast(0L)
                                                } else {
                                                        0L
                                                }
                                        // The grant time is recorded only when a permit is
                                        // actually granted, so waiting callers do not push the
                                        // window forward.
                                        if (remaining == 0L) lastRequestAt = present
                                        remaining
                                }
                        if (wait == 0L) return
                        delay(wait)
                }
        }
}
