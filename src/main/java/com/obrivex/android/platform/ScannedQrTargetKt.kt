package com.obrivex.android.platform

import io.ktor.http.Url
import io.ktor.http.decodeURLPart
import java.util.Locale

internal fun parseScannedQrTarget(
    raw: String,
    webOrigin: String = DEFAULT_WEB_ORIGIN,
): ScannedQrTarget {
    val code = raw.trim()
    // Only the https branch checks host, port and credentials; the custom-scheme branch relies on
    // its regex alone.
    val authority = if (code.startsWith("https://", ignoreCase = true)) {
        // A malformed URL becomes null instead of throwing, so the code falls through to the later
        // checks.
        val url = runCatching { Url(code) }.getOrNull()
        val ownedHosts = setOfNotNull(
            "",
            "sampleapp.example",
            runCatching { Url(webOrigin).host.lowercase(Locale.ROOT) }.getOrNull(),
        )
        // Requiring port 443 accepts the https default but rejects any other explicit port, and
        // any user info in the URL disqualifies it.
        url?.takeIf {
            it.host.lowercase(Locale.ROOT) in ownedHosts &&
                it.port == 443 &&
                it.user.isNullOrEmpty() &&
                it.password.isNullOrEmpty()
        }?.encodedPath?.trimEnd(*charArrayOf())?.split(*charArrayOf())
            ?.takeIf { it.size == 3 && it[0].isEmpty() && it[1] == "app" }
            ?.get(2)
    } else {
        if (code.startsWith("sampleapp://app/")) {
            Regex("^sampleapp://app/([^/?#]+)(?:\\?[^#]*)?(?:#.*)?$")
                .matchEntire(code)
                ?.groupValues
                ?.get(1)
        } else {
            null
        }
    }
    // A segment that fails to decode becomes null and is treated like no match.
    val workId = authority?.let { runCatching { it.decodeURLPart() }.getOrNull() }
    // A published work id must be 1..512 chars, not a path dot segment, and free of whitespace or control chars.
    if (workId != null &&
        workId.length in 1..512 &&
        workId !in setOf(".", "..") &&
        workId.none { it.isWhitespace() || Character.isISOControl(it) || it in "" }
    ) {
        return ScannedQrTarget.Work(workId)
    }
    // Reached whenever no valid work id came out, including for a rejected https link.
    if (code.startsWith("wovoon://auth/scan")) {
        return ScannedQrTarget.WebLogin(QrWebLoginTicket.parse(code))
    }
    throw IllegalArgumentException("暂不支持这个二维码，请扫描 sampleapp 作品分享码或网页登录码。")
}
