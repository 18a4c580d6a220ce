package com.obrivex.android.ui

/** Stable identity key of a frequent work, built from its URL or, failing that, its path. */
fun frequentWorkIdentityKey(url: String, path: String): String {
    val trimmedUrl = url.trim()
    if (trimmedUrl.isNotBlank()) {
        val raw = trimmedUrl.substringBefore('#').substringBefore('?').trimEnd('/')
        return "url:${raw.lowercase()}"
    }
    val rawPath = path.trim().replace('\\', '/')
    // Blank URL and path give an empty key.
    if (rawPath.isBlank()) return ""
    return "path:${rawPath.lowercase()}"
}
