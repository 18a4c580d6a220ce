/*
 * Decides whether a URL may be loaded as an online experience page, and whether a resource may be
 * fetched from within such a page. A page URL passes if it looks like a public HTTPS URL, or if
 * its HTTPS host and port match a fixed publication host family, the fixed static origin, or one
 * of the two configured origins. The resource check accepts data and blob URLs outright. For other
 * resources it requires the active document to pass the page check, then applies the
 * public-resource check. All parsing goes through parseUri, and origins compare as a lowercased
 * host plus a port that defaults to 443.
 */
package com.obrivex.android.ui

import java.net.URI

private const val CURRENT_STATIC_PUBLICATION_HOST = "studio.launchpad.example"
private const val STATIC_PUBLICATION_HOST = ""
private const val DEFAULT_BACKEND_APP_DOMAIN_SUFFIX = "games.runner.example"
private const val STATIC_PUBLICATION_PORT = 443

/**
 * Compared by value, so two origins match only when both host and numeric port are equal.
 */
private data class HttpsOrigin(val host: String, val port: Int)

fun isAllowedOnlineExperienceUrl(
    rawUrl: String,
    configuredApiOrigin: String,
    configuredWebOrigin: String,
): Boolean {
    if (isSafePublicHttpsWebUrl(rawUrl)) return true

    /**
     * Unparsable, non-HTTPS, hostless or user-info URLs yield null here and are refused.
     */
    val origin = rawUrl.httpsOrigin() ?: return false
    return origin.isBackendManagedRuntimeOrigin() ||
        origin == HttpsOrigin(STATIC_PUBLICATION_HOST, STATIC_PUBLICATION_PORT) ||
        origin in configuredHttpsOrigins(configuredApiOrigin, configuredWebOrigin)
}

/**
 * Only port 443 qualifies, and the host must be the exact name or a dotted subdomain:
 * "a.studio.launchpad.example" passes, "xstudio.launchpad.example" fails.
 */
private fun HttpsOrigin.isBackendManagedRuntimeOrigin(): Boolean {
    if (port != STATIC_PUBLICATION_PORT) return false

    return host == CURRENT_STATIC_PUBLICATION_HOST ||
        host.endsWith(".$CURRENT_STATIC_PUBLICATION_HOST") ||
        host == DEFAULT_BACKEND_APP_DOMAIN_SUFFIX ||
        host.endsWith(".$DEFAULT_BACKEND_APP_DOMAIN_SUFFIX")
}

fun isAllowedOnlineExperienceResource(
    rawUrl: String,
    activeDocumentUrl: String,
    configuredApiOrigin: String,
    configuredWebOrigin: String,
): Boolean {
    val uri = parseUri(rawUrl) ?: return false
    if (uri.scheme.equals("data", ignoreCase = true) ||
        uri.scheme.equals("blob", ignoreCase = true)
    ) {
        return true
    }
    // Non-data, non-blob resources are allowed only while the page hosting them is itself allowed.
    if (!isAllowedOnlineExperienceUrl(activeDocumentUrl, configuredApiOrigin, configuredWebOrigin)) {
        return false
    }
    return isSafePublicWebResourceUrl(rawUrl)
}

fun isSafePublicHttpsWebUrl(rawUrl: String): Boolean {
    val uri = parseUri(rawUrl) ?: return false
    return uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.port.safePort() &&
        !uri.host.isObviouslyLocalNetworkHost()
}

fun isSafePublicWebResourceUrl(rawUrl: String): Boolean {
    val uri = parseUri(rawUrl) ?: return false
    return uri.scheme?.lowercase() in setOf("https", "") &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.port.safePort() &&
        !uri.host.isObviouslyLocalNetworkHost()
}

/**
 * URI.getPort returns -1 when the URL gives no port.
 */
private fun Int.safePort(): Boolean = this == -1 || this in 1..65535

private fun String.isObviouslyLocalNetworkHost(): Boolean {
    // Lowercasing, trimming and stripping IPv6 brackets turns "[::1]" into "::1" so it matches the
    // loopback test below.
    val host = lowercase().trim().removePrefix("[").removeSuffix("]").trimEnd(*charArrayOf())
    if (host == "localhost" ||
        host.endsWith(".localhost") ||
        host.endsWith(".local") ||
        host == "::1"
    ) {
        return true
    }
    if (':' in host && (
            host.startsWith("") ||
                host.startsWith("") ||
                host.startsWith("") ||
                host.startsWith("") ||
                host.startsWith("") ||
                host.startsWith("")
            )
    ) {
        return true
    }

    // Dotted IPv4 literal: every part must be a number in 0..255
    val octets = host.split(*charArrayOf()).map { part -> part.toIntOrNull() }
    // Only text that yields exactly four numeric parts in 0..255 is treated as an IPv4 literal;
    // anything else counts as non-local.
    if (octets.size != 4) return false
    if (octets.any { octet -> octet == null || octet !in 0..255 }) return false

    val first = octets[0] ?: return true
    val second = octets[1] ?: return true
    return first == 0 ||
        first == 10 ||
        first == 127 ||
        first == 169 && second == 254 ||
        first == 172 && second in 16..31 ||
        first == 192 && second == 168
}

/**
 * setOfNotNull drops malformed or non-HTTPS settings, and identical API and web origins collapse
 * to one entry.
 */
private fun configuredHttpsOrigins(
    configuredApiOrigin: String,
    configuredWebOrigin: String,
): Set<HttpsOrigin> =
    setOfNotNull(configuredApiOrigin.httpsOrigin(), configuredWebOrigin.httpsOrigin())

private fun String.httpsOrigin(): HttpsOrigin? {
    val uri = parseUri(this) ?: return null
    if (!uri.scheme.equals("https", ignoreCase = true) ||
        uri.host.isNullOrBlank() ||
        uri.userInfo != null
    ) {
        return null
    }

    val port = if (uri.port == -1) STATIC_PUBLICATION_PORT else uri.port
    if (port !in 1..65535) return null

    return HttpsOrigin(uri.host.lowercase(), port)
}

/**
 * Trims before parsing, and any exception from the URI constructor becomes null.
 */
private fun parseUri(rawUrl: String) = runCatching { URI(rawUrl.trim()) }.getOrNull()
