/*
 * Reads non-negative counts from string or whole-number JSON fields; the strict form throws, while
 * publicWorkMetric returns -1.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

/** An absent public statistic is optional; a present malformed one is not. */
public fun JsonValue.publicWorkMetric(vararg fields: String): Long {
    // Only the first present field is tried, so a malformed one still gives -1.
    val field = fields.firstOrNull { this[it] != null } ?: return -1
    return runCatching { workMetricCount(field) }.getOrDefault(-1)
}

/** Parses one non-negative count. */
@JvmName("workMetricCountOf") public fun workMetricCount(value: JsonValue, field: String): Long = value.workMetricCount(field)

public fun JsonValue.workMetricCount(field: String): Long =
    when (val value = this[field]) {
        is JsonValue.Str -> value.value.toLongOrNull()
        is JsonValue.Num -> value.value.takeIf {
            // For example, 3.0 passes but 3.5 and -1.0 fail.
            !it.isInfinite() && !it.isNaN() && it >= 0 && it < Long.MAX_VALUE && it % 1 == 0.0
        }?.toLong()
        else -> null
    }?.takeIf { it >= 0 }
        ?: error("统计回执不完整或计数无效")
