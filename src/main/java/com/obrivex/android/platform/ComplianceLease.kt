/*
 * Works out how much play time a compliance session has left. A budget is fixed once at
 * construction, and time elapsed since requestedAt on the supplied clock is then subtracted from
 * it, never going below zero.
 */
package com.obrivex.android.platform

internal class ComplianceLease(
    expiresAt: String,
    serverTime: String,
    remainingSeconds: Long,
    private val requestedAt: Long,
    private val elapsedMillis: () -> Long
) {
    // Smallest of the server-side window and the reported seconds (-1 means unknown), capped at 45 s.
    private val budgetMillis: Long = run {
        // Construction throws IllegalStateException if either timestamp cannot be parsed.
        val expires = parseComplianceInstant(expiresAt) ?: error("会话到期时间异常")
        val server = parseComplianceInstant(serverTime) ?: error("服务器时间异常")
        val serverWindow = expires - server
        val apiWindow = if (remainingSeconds == -1L) 45L else remainingSeconds.coerceIn(0, 45L)
        minOf(serverWindow, apiWindow * 1_000, 45_000L).coerceAtLeast(0)
    }

    fun remainingMillis(): Long = (budgetMillis - (elapsedMillis() - requestedAt).coerceAtLeast(0))
        .coerceAtLeast(0)

    /**
     * Rounds up, so 1 ms left reads as 1 s, and 1001 ms gives 2 s.
     */
    fun remainingSeconds(): Long = (remainingMillis() + 999) / 1_000
}
