@file:JvmName("GatewayClientKt")

package com.obrivex.android.platform

import io.ktor.http.Url

/** Allows the legacy fallback only in debug builds and only for loopback or emulator hosts. */
fun canUseLegacyMobileFallback(gateway: String, debug: Boolean): Boolean {
    if (!debug) return false
    val host = runCatching { Url(gateway).host.lowercase() }.getOrNull() ?: return false
    return host in setOf("localhost", "127.0.0.1", "10.0.2.2", "[::1]")
}
