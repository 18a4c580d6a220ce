/*
 * Shows parseable timestamps in ranking format, else the first 16 characters with T as a space.
 */
package com.obrivex.android.platform

fun formatContentTime(value: String): String =
    if (value.isBlank()) "" else parseComplianceInstant(value)?.let { formatRankingDateTime(value) } ?: value.replace('T', ' ').take(16)
