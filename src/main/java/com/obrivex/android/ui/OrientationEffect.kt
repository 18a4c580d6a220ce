/*
 * Reads and writes orientation and capability settings carried as name=value pairs in a URL
 * fragment, and derives container and prompt decisions from them. Each reader looks at the text
 * after the first '#' and takes the last pair named with the "wovoon_" key. It falls back to the
 * "wovan_" key only when no such pair exists. ensureRuntimeOrientationFragment adds a fallback
 * only when neither key is present, so a value already in the URL wins. Orientations are limited
 * to auto, portrait and landscape, and portrait is the default.
 */
package com.obrivex.android.ui

fun runtimeOrientationFromUrl(url: String?): String {
    if (url.isNullOrBlank()) return "portrait"
    val params = url.substringAfter('#', missingDelimiterValue = "").split(*charArrayOf('&'))
    // The last pair wins, and wovan is read only when no wovoon pair exists. So
    // "#wovoon_mobile_orientation=sideways&wovan_mobile_orientation=landscape" gives portrait,
    // because "sideways" fails normalization.
    val value = params
        .findLast { it.substringBefore('=') == "wovoon_mobile_orientation" }
        ?.substringAfter('=', "")
        ?: params
            .findLast { it.substringBefore('=') == "wovan_mobile_orientation" }
            ?.substringAfter('=', "")
    return normalizeRuntimeOrientation(value?.lowercase()) ?: "portrait"
}

/**
 * A blank URL uses the fallback directly; otherwise the fallback takes part only when the URL has
 * neither key, and an invalid fallback reads back as portrait.
 */
fun runtimeOrientationFromUrlOrFallback(url: String?, fallbackOrientation: String): String =
    if (url.isNullOrBlank()) {
        normalizeRuntimeOrientation(fallbackOrientation) ?: "portrait"
    } else {
        runtimeOrientationFromUrl(ensureRuntimeOrientationFragment(url, fallbackOrientation))
    }

/**
 * This writes the wovan key without checking existing pairs, so any wovoon pair already in the
 * fragment still takes precedence when read.
 */
fun appendRuntimeOrientationFragment(url: String, orientation: String): String {
    val safeOrientation = normalizeRuntimeOrientation(orientation) ?: return url
    if (url.isBlank()) return url
    // An existing fragment is extended: "x#a=1" with landscape becomes
    // "x#a=1&wovan_mobile_orientation=landscape".
    val separator = if (url.contains('#')) '&' else '#'
    return "$url${separator}wovan_mobile_orientation=$safeOrientation"
}

fun ensureRuntimeOrientationFragment(url: String?, fallbackOrientation: String): String? {
    if (url.isNullOrBlank()) return url
    val hasOrientation = url.substringAfter('#', missingDelimiterValue = "")
        .split(*charArrayOf('&'))
        .any {
            val name = it.substringBefore('=')
            name == "wovoon_mobile_orientation" || name == "wovan_mobile_orientation"
        }
    // Either key counts as present, even with an invalid value, and then the URL is returned
    // unchanged.
    if (hasOrientation) return url
    val safeOrientation = normalizeRuntimeOrientation(fallbackOrientation) ?: return url
    val separator = if (url.contains('#')) '&' else '#'
    return "$url${separator}wovoon_mobile_orientation=$safeOrientation"
}

private fun normalizeRuntimeOrientation(value: String?): String? =
    value?.trim()?.lowercase()?.takeIf { it in setOf("auto", "portrait", "landscape") }

fun runtimeCapabilitiesFromUrl(url: String?): Set<String> {
    if (url.isNullOrBlank()) return emptySet()
    val params = url.substringAfter('#', "").split(*charArrayOf('&'))
    val value = params
        .findLast { it.substringBefore('=') == "wovoon_runtime_capabilities" }
        ?.substringAfter('=', "")
        ?: params
            .findLast { it.substringBefore('=') == "wovan_runtime_capabilities" }
            ?.substringAfter('=', "")
    // Splits on commas, trims, lowercases, filters to known names and removes duplicates, so
    // "GamePad,foo,gamepad" gives {"gamepad"}.
    return (value ?: "")
        .split(',')
        .map { it.trim().lowercase() }
        .filter { it in setOf("", "wasm-threads", "gamepad") }
        .toSet()
}

fun requestedRuntimeContainerOrientation(url: String?, fullscreen: Boolean): String =
    if (fullscreen) runtimeOrientationFromUrl(url) else "portrait"

fun runtimeOrientationPrompt(declaredOrientation: String, viewportIsPortrait: Boolean): String? =
    when (declaredOrientation.lowercase()) {
        "landscape" -> "".takeIf { viewportIsPortrait }
        "portrait" -> "".takeIf { !viewportIsPortrait }
        else -> null
    }

fun shouldShowLandscapeLaunchGate(
    url: String?,
    fullscreen: Boolean,
    runtimeInteractive: Boolean,
): Boolean =
    !url.isNullOrBlank() &&
        !fullscreen &&
        runtimeInteractive &&
        runtimeOrientationFromUrl(url) == "landscape"
