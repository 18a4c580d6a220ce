/*
 * Decides, only in debug builds, which plain-http URLs count as the build's configured API or web
 * origins, and rewrites loopback, static-app and local runtime URLs so a device can reach the
 * developer machine. Each public function parses the URL with parseHttpUrl and returns its default
 * (false, or the unchanged URL) when debug is off or parsing fails. Configured origins go through
 * the stricter parseConfiguredHttpUri, and entries that fail it are dropped rather than treated as
 * errors. isCanonicalRfc1918Ipv4 links configured private LAN addresses to nip.io runtime aliases.
 */
package com.obrivex.android.ui

import java.net.URI
import java.util.Locale

/**
 * Origin identity for exact comparison: lowercased host plus port, where a missing port counts as
 * 80 through effectivePort.
 */
private data class DebugHttpOrigin(
    val host: String,
    val port: Int,
)

private val developmentLoopbackAliases = setOf(
    "localhost",
    "127.0.0.1",
    "[::1]",
    "10.0.2.2",
)

private val localRuntimeHost =
    Regex("""^deploy-([1-9][0-9]*)\.apps\.localhost$""")

/**
 * Group 1 is the runtime id, which cannot start with zero; group 2 is the dashed IPv4 text,
 * compared against configured hosts with their dots replaced by dashes.
 */
private val lanRuntimeAliasHost = Regex(
    """^deploy-([1-9][0-9]*)\.([0-9]{1,3}(?:-[0-9]{1,3}){3})\.nip\.io$""",
)

private const val staticAppLocalhost = "static-apps.localhost"

private const val localRuntimeGatewayPort = 8090

fun isBuildConfiguredDebugHttpUrl(
    rawUrl: String,
    debug: Boolean,
    configuredApiOrigin: String,
    configuredWebOrigin: String,
): Boolean {
    if (!debug) return false
    val url = parseHttpUrl(rawUrl) ?: return false
    val candidate = DebugHttpOrigin(
        host = url.host.lowercase(Locale.ROOT),
        port = url.effectivePort(),
    )
    return listOf(configuredApiOrigin, configuredWebOrigin)
        .mapNotNull { raw -> parseConfiguredHttpOrigin(raw) }
        .any { configured -> configured == candidate }
}

fun isBuildConfiguredDebugHttpHost(
    rawUrl: String,
    debug: Boolean,
    configuredApiOrigin: String,
    configuredWebOrigin: String,
): Boolean {
    if (!debug) return false
    val url = parseHttpUrl(rawUrl) ?: return false
    val configuredHosts = listOf(configuredApiOrigin, configuredWebOrigin)
        .mapNotNull(::parseConfiguredHttpUri)
        .map { it.host.lowercase(Locale.ROOT) }
    val candidate = url.host.lowercase(Locale.ROOT)
    if (candidate in configuredHosts) return true
    val match = lanRuntimeAliasHost.matchEntire(candidate) ?: return false
    val candidateAddress = match.groupValues[2]
    return configuredHosts.any { host ->
        host.isCanonicalRfc1918Ipv4() &&
            candidateAddress == host.replace('.', '-')
    }
}

// Redirects loopback and local runtime hosts to a configured host the device can reach;
// runtime hosts on a private LAN address are mapped to a nip.io alias.
fun rewriteDevelopmentLoopbackUrl(
    rawUrl: String,
    debug: Boolean,
    configuredApiOrigin: String,
    configuredWebOrigin: String,
): String {
    if (!debug) return rawUrl
    val url = parseHttpUrl(rawUrl) ?: return rawUrl
    val host = url.host.lowercase(Locale.ROOT)
    val runtimeHostMatch = localRuntimeHost.matchEntire(host)
    val staticAppHost = host == staticAppLocalhost
    if (
        host !in developmentLoopbackAliases &&
        !staticAppHost &&
        runtimeHostMatch == null
    ) {
        return rawUrl
    }
    // Runtime hosts are rewritten only when they are addressed through the gateway port; any other
    // port leaves the URL unchanged.
    if (runtimeHostMatch != null && url.effectivePort() != localRuntimeGatewayPort) {
        return rawUrl
    }
    val configuredHosts = listOf(configuredApiOrigin, configuredWebOrigin)
        .asSequence()
        .mapNotNull(::parseConfiguredHttpUri)
        .map { it.host }
        .toList()
    // A private LAN address is preferred. A runtime host never falls back to a non-private
    // configured host, so in that case the URL is returned unchanged.
    val replacementHost = configuredHosts.firstOrNull { it.isCanonicalRfc1918Ipv4() }
        ?: configuredHosts.firstOrNull().takeUnless { runtimeHostMatch != null }
        ?: return rawUrl
    val mappedLanRuntimeHost = runtimeHostMatch
        ?.groupValues
        ?.get(1)
        ?.takeIf { replacementHost.isCanonicalRfc1918Ipv4() }
        ?.let { runtimeId ->
            "deploy-$runtimeId.${replacementHost.replace('.', '-')}.nip.io"
        }
    val authority = mappedLanRuntimeHost ?: replacementHost
    // A host that contains a colon is wrapped in brackets unless it is already bracketed, so the
    // port that follows stays unambiguous.
    val formattedAuthority =
        if (authority.contains(':') && !authority.startsWith('[')) "[$authority]" else authority

    return buildString {
        append("http://")
        append(formattedAuthority)
        if (url.port != -1) append(':').append(url.port)
        append(url.rawPath.orEmpty())
        url.rawQuery?.let { append('?').append(it) }
        url.rawFragment?.let { append('#').append(it) }
    }
}

private fun parseConfiguredHttpOrigin(raw: String): DebugHttpOrigin? =
    parseConfiguredHttpUri(raw)?.let { url ->
        DebugHttpOrigin(url.host.lowercase(Locale.ROOT), url.effectivePort())
    }

/**
 * Admits only a bare origin: http scheme, a host, no user info, an empty path or /, and no query
 * or fragment.
 */
private fun parseConfiguredHttpUri(raw: String): URI? =
    runCatching { URI(raw.trim()) }.getOrNull()?.takeIf { url ->
        url.scheme.equals("http", ignoreCase = true) &&
            !url.host.isNullOrBlank() &&
            url.userInfo == null &&
            (url.rawPath.isNullOrEmpty() || url.rawPath == "/") &&
            url.rawQuery == null &&
            url.rawFragment == null
    }

private fun parseHttpUrl(raw: String): URI? =
    runCatching { URI(raw.trim()) }.getOrNull()?.takeIf { url ->
        url.scheme.equals("http", ignoreCase = true) &&
            !url.host.isNullOrBlank() &&
            url.userInfo == null
    }

private fun URI.effectivePort(): Int = if (port == -1) 80 else port

private fun String.isCanonicalRfc1918Ipv4(): Boolean {
    val octets = split('.')
    if (octets.size != 4) return false
    val values = octets.map { octet ->
        if (octet.isEmpty() || octet.length > 3) return@isCanonicalRfc1918Ipv4 false
        if (!octet.all(Char::isDigit)) return@isCanonicalRfc1918Ipv4 false
        octet.toIntOrNull()?.takeIf { it in 0..255 } ?: return@isCanonicalRfc1918Ipv4 false
    }
    if (values.joinToString(".") != this) return false
    // Accepts 10/8, 192.168/16 and 172.16 through 172.31.
    return values[0] == 10 ||
        values[0] == 192 && values[1] == 168 ||
        values[0] == 172 && values[1] in 16..31
}
