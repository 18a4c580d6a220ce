/*
 * Wraps platform clocks and converts between epoch millis and ISO or display strings; parse
 * failures give null, and the display formatters then return "--".
 */
package com.obrivex.android.platform

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun nowEpochMillis(): Long = System.currentTimeMillis()

/**
 * Uses the device default time zone, giving 0 to 23.
 */
fun deviceLocalHour(epochMillis: Long): Int =
    Calendar.getInstance().apply { timeInMillis = epochMillis }.get(Calendar.HOUR_OF_DAY)

fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()

fun isoInstant(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis).toString()

/**
 * Requires an explicit offset such as +08:00 or Z; text without one returns null.
 */
fun parseComplianceInstant(value: String): Long? =
    runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()

fun formatDateTime(epochMillis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(epochMillis))

fun formatRankingDateTime(value: String): String =
    parseComplianceInstant(value)?.let {
        // Formats in the device default time zone, not UTC.
        SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT).format(Date(it))
    } ?: "--"

fun String.formatBeijingDateTime(): String = formatBeijingDateTime(this)

/**
 * Formats in Shanghai time after adding offsetMillis to the parsed instant.
 */
fun formatBeijingDateTime(value: String, offsetMillis: Long = 0L): String =
    parseComplianceInstant(value)?.let { instant ->
        SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }.format(Date(instant + offsetMillis))
    } ?: "--"
