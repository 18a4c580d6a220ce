/*
 * Runs a startup routine at most once at a time and shares its outcome with every concurrent
 * caller. In each loop pass the lock picks one path: return because startup is ready, join the
 * attempt in flight, wait out the retry back-off, or open a new attempt as its owner. The owner
 * calls start with a callback, and every caller then awaits the attempt's shared deferred for what
 * is left of a 20-second window. finish settles only the current attempt. It either marks the
 * startup ready or schedules a retry whose back-off doubles up to a cap of 60 seconds.
 */
package com.obrivex.android.ads

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Time-bounded startup that collapses concurrent requests onto one startup attempt. Waiters give
 * up once the attempt is 20 seconds old, and a failure enters exponential retry back-off.
 */
class AdStartupCoordinator(private val now: () -> Long) {
        private val lock = Any()
        private var inFlight: Attempt? = null
        /**
         * Once ready is true, no new attempt is opened, so nothing can reset it.
         */
        private var ready = false
        private var retryAt = 0L
        /**
         * The back-off on successive failures runs 5000, 10000, 20000, 40000, then stays at 60000;
         * a success resets it to 5000.
         */
        private var nextBackoffMs = 5_000L
        private var generation = 0L

        suspend fun awaitReady(allowed: () -> Boolean, start: ((Boolean) -> Unit) -> Unit): Boolean {
                val context = currentCoroutineContext()
                while (true) {
                        context.ensureActive()
                        if (!allowed()) return false
                        val next = synchronized(lock) {
                                context.ensureActive()
                                when {
                                        ready -> Next.Ready
                                        inFlight != null -> Next.Startup(checkNotNull(inFlight), owner = false)
                                        // If a failure at 100000 set retryAt to 105000, a caller
                                        // arriving at 102000 waits 3000 and then loops.
                                        retryAt > now() -> Next.Wait(retryAt - now())
                                        else -> {
                                                generation += 1
                                                Attempt(generation, now()).also { inFlight = it }.let {
                                                        Next.Startup(it, owner = true)
                                                }
                                        }
                                }
                        }
                        when (next) {
                                // allowed is checked again, so readiness is reported only while
                                // the caller is still permitted.
                                Next.Ready -> return allowed()
                                is Next.Wait -> delay(next.milliseconds)
                                is Next.Startup -> {
                                        if (next.owner) {
                                                try {
                                                        context.ensureActive()
                                                        // start may invoke the callback at once or later. A
                                                        // throw from start counts as a failed attempt, but
                                                        // cancellation is passed on after the attempt is
                                                        // failed.
                                                        start { success -> finish(next.attempt, success) }
                                                } catch (cancelled: CancellationException) {
                                                        finish(next.attempt, false)
                                                        throw cancelled
                                                } catch (_: Throwable) {
                                                        finish(next.attempt, false)
                                                }
                                        }
                                        // If the attempt started at 0, a caller joining at 15000
                                        // waits 5000. Past 20 seconds the wait is clamped to 1 ms
                                        // so the result still gets one short check.
                                        val remaining = (20_000L - (now() - next.attempt.startedAt))
                                                .coerceAtLeast(1L)
                                        // A timeout fails the attempt for everyone. After a normal
                                        // result, the loop runs again and lands on the ready or
                                        // wait branch.
                                        if (withTimeoutOrNull(remaining) { next.attempt.result.await() } == null) {
                                                finish(next.attempt, false)
                                        }
                                }
                        }
                }
        }

        private fun finish(attempt: Attempt, success: Boolean) {
                synchronized(lock) {
                        // Stale outcomes are ignored, such as a start callback that arrives after
                        // a timeout has already failed its attempt.
                        if (inFlight !== attempt || generation != attempt.generation) return
                        inFlight = null
                        ready = success
                        if (success) {
                                nextBackoffMs = 5_000L
                        } else {
                                retryAt = now() + nextBackoffMs
                                nextBackoffMs = (nextBackoffMs * 2).coerceAtMost(60_000L)
                        }
                }
                // The deferred is completed outside the lock, waking every caller that awaits this
                // attempt.
                attempt.result.complete(success)
        }

        private sealed interface Next {
                data object Ready : Next
                data class Wait(val milliseconds: Long) : Next
                data class Startup(val attempt: Attempt, val owner: Boolean) : Next
        }

        /**
         * generation ties finish to one specific attempt, and startedAt anchors the shared
         * 20-second wait.
         */
        private class Attempt(val generation: Long, val startedAt: Long) {
                val result = CompletableDeferred<Boolean>()
        }
}
