/*
 * Carries the details of a QR web login awaiting approval, and toString hides every field,
 * including the ticket.
 */
package com.obrivex.android.platform

class QrWebLoginApproval internal constructor(
    internal val ticket: QrWebLoginTicket,
    internal val accountVersion: Long,
    val status: String,
    val browserName: String,
    val operatingSystem: String,
    val networkHint: String,
    val expiresAtMillis: Long,
) {
    override fun toString(): String = "QrWebLoginApproval(<redacted>)"
}
