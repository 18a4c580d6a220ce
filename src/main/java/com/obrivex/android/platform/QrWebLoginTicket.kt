/*
 * Parses a scanned QR login URI into a ticket holding its UUID-shaped id and its scan token, and
 * rejects anything else.
 */
package com.obrivex.android.platform

class QrWebLoginTicket private constructor(
    val id: String,
    internal val scanToken: String,
) {
    // Keeps the scan token out of string output.
    override fun toString(): String = "QrWebLoginTicket(<redacted>)"

    companion object {
        private val pattern = Regex(
            "^wovoon://auth/scan\\?id=([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})&token=([A-Za-z0-9_-]{43})$",
        )

        fun parse(raw: String): QrWebLoginTicket {
            // Only surrounding whitespace is trimmed; the whole string must match, so extra
            // parameters or a different parameter order fail.
            val match = pattern.matchEntire(raw.trim()) ?: throw IllegalArgumentException("这不是 wovoon 网页登录二维码，请刷新网页后重新扫描")
            return QrWebLoginTicket(match.groupValues[1], match.groupValues[2])
        }
    }
}
