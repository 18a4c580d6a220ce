/*
 * Decides whether two URL strings share scheme, host and port. Any parse or validation failure
 * counts as a different origin.
 */
package com.obrivex.android.ui

import io.ktor.http.Url

/**
 * The host comparison ignores case, and ktor's Url fills in the scheme's default port when none is
 * written.
 */
internal fun isSameRuntimeOrigin(targetUrl: String, launchUrl: String): Boolean = runCatching {
    val target = parseRuntimeOrigin(targetUrl)
    val launch = parseRuntimeOrigin(launchUrl)
    target.protocol == launch.protocol &&
        target.host.equals(launch.host, ignoreCase = true) &&
        target.port == launch.port
}.getOrDefault(false)

/**
 * Throws unless the value is an http or https URL with a plain or bracketed host and an optional
 * port. For example, "a@b" fails the authority pattern, and ":0" or ":70000" fails the port check.
 */
private fun parseRuntimeOrigin(value: String): Url {
    require(value.contains(Regex("^https?://", RegexOption.IGNORE_CASE)))
    require(value.none { it.isWhitespace() || it < ' ' || it == '\\' })

    val authority = value
        .substringAfter("://")
        .takeWhile { it !in "/?#" }
    val match = Regex("^(?:\\[[0-9A-Fa-f:.]+\\]|[^:@\\[\\]]+)(?::([0-9]+))?$").matchEntire(authority)
        ?: error("无效运行地址")
    // An explicit port must be a valid, non-zero port number
    val port = match.groups[1]?.value?.let { it.toIntOrNull() ?: 0 }
    require(port == null || port in 1..65_535)
    return Url(value).also {
        require(it.host.isNotBlank() && it.user == null && it.password == null && it.port in 1..65_535)
    }
}
