/*
 * Turns a comment timestamp into a relative label, trying raw and then fallback, and returns
 * fallback unchanged when neither parses.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.formatDateTime
import com.obrivex.android.platform.parseComplianceInstant

internal fun commentTimeLabel(raw: String, fallback: String, nowMillis: Long): String {
    val instant = parseComplianceInstant(raw) ?: parseComplianceInstant(fallback) ?: return fallback
    // Future times are clamped to zero and read as just now. For example, 90 minutes is 5,400,000
    // ms, which divides to 1 hour.
    val elapsed = (nowMillis - instant).coerceAtLeast(0)
    return when {
        elapsed < 60_000L -> "刚刚"
        elapsed < 60L * 60L * 1_000L -> "${elapsed / 60_000L}分钟前"
        elapsed < 24L * 60L * 60L * 1_000L -> "${elapsed / (60L * 60L * 1_000L)}小时前"
        else -> formatDateTime(instant).take(16)
    }
}
