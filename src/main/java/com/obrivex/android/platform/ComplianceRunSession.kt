/*
 * Carries the launch URL and play session timing. toString hides every value.
 */
package com.obrivex.android.platform

class ComplianceRunSession(
    val launchUrl: String,
    val playSessionId: String,
    val playExpiresAt: String,
    val playRemainingSeconds: Long,
    val playServerTime: String? = null
) {
    override fun toString(): String = "ComplianceRunSession([redacted])"
}
