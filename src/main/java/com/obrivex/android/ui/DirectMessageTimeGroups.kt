/*
 * Groups direct-message timestamps and labels each group.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.formatDateTime
import com.obrivex.android.platform.nowEpochMillis
import com.obrivex.android.platform.parseComplianceInstant

/**
 * A group starts when there is no previous message, the day prefix differs, or the gap leaves
 * 0..60 seconds. Parsed instants are compared first, then time of day, and a pair that neither
 * parses starts a group. For example, 10:00:30 to 10:01:20 is 50_000 ms, so it stays in the same
 * group.
 */
internal fun startsDirectMessageTimeGroup(previous: String?, current: String) =
    previous == null || messageTimeSortKey(previous).take(10) != messageTimeSortKey(current).take(10) ||
        parseComplianceInstant(previous)?.let { start ->
            parseComplianceInstant(current)?.let { end -> end - start !in 0L..60_000L }
        } ?: directLocalTimeMillis(messageTimeSortKey(previous))?.let { start ->
            directLocalTimeMillis(messageTimeSortKey(current))?.let { end -> end - start !in 0L..60_000L }
        } ?: true

/**
 * Returns milliseconds since midnight, so 12:30:15 gives 45_015_000. It returns null on a bad
 * format or an out-of-range field.
 */
private fun directLocalTimeMillis(value: String): Long? {
    val match = Regex("""^\d{4}-\d{2}-\d{2} (\d{2}):(\d{2})(?::(\d{2}))?(?:\.\d+)?$""")
        .matchEntire(value) ?: return null
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    val second = match.groupValues[3].toIntOrNull() ?: 0
    return Triple(hour, minute, second)
        .takeIf { hour in 0..23 && minute in 0..59 && second in 0..59 }
        ?.let { (it.first * 3_600L + it.second * 60L + it.third) * 1_000L }
}

/**
 * Only today's entries shrink to HH:mm.
 */
internal fun directMessageTimeGroupLabel(raw: String, today: String = formatDateTime(nowEpochMillis()).take(10)): String {
    val display = displayDirectTime(raw)
    return if (display.length >= 16 && display.take(10) == today) display.substring(11, 16) else display
}
