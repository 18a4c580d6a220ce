/*
 * Maps a manufacturer name to a push provider name, or to null when the maker is unsupported or
 * its provider isn't configured.
 */
package com.obrivex.android.push

import java.util.Locale

fun selectNativePushProvider(
    manufacturer: String,
    oppoConfigured: Boolean,
    xiaomiConfigured: Boolean,
    wikoHmsInstalled: Boolean,
): String? {
    // Locale.ROOT keeps lowercasing the same on every device locale.
    return when (manufacturer.lowercase(Locale.ROOT)) {
        "oneplus", "realme", "oppo" -> "OPPO".takeIf { oppoConfigured }
        "huawei" -> "HUAWEI"
        "xiaomi", "redmi" -> "XIAOMI".takeIf { xiaomiConfigured }
        "wiko" -> "HUAWEI".takeIf { wikoHmsInstalled }
        "honor" -> "HONOR"
        else -> null
    }
}
