/*
 * Holds one heartbeat reply: session, expiry, remaining seconds and server time.
 */
package com.obrivex.android.platform

data class ComplianceHeartbeat(
    val sessionId: String,
    val expiresAt: String,
    val remainingSeconds: Long,
    val serverTime: String
)
