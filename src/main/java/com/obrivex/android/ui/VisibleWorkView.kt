/*
 * Runs a caller-supplied suspending report until one attempt finishes within eight seconds without
 * throwing. It retries with no limit on attempts, so only cancellation of the calling coroutine
 * ends it early.
 */
package com.obrivex.android.ui

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

suspend fun reportVisibleWorkView(report: suspend () -> Unit) {
    var delayMs = 2_000L
    // 首次上报前先等待，失败后按指数退避重试
    delay(2_000L)
    while (true) {
        coroutineContext.ensureActive()
        val reported = try {
            withTimeoutOrNull(8_000L) {
                report()
                true
            } ?: false
        } catch (error: CancellationException) {
            // Rethrown so that cancellation stops the loop instead of being treated as a failed
            // attempt.
            throw error
        } catch (error: Exception) {
            false
        }
        if (reported) return
        delay(delayMs)
        // The waits after failures run 2 s, 4 s, 8 s, 16 s, and then stay at 30 s.
        delayMs = (delayMs * 2).coerceAtMost(30_000L)
    }
}
