/*
 * Validates ranking responses and works out the start of each ranking window in Beijing time
 * (UTC+8). validateRankingEntries walks the entries in order, checks each one against rules for
 * its metric, and throws at the first entry that fails. normalizedRankingDays falls back to
 * defaultRankingDays when the day count is not 0, 7, 30 or 180. validateRankingWindow checks that
 * the metric, days, zone and bounds the response reports match the request. For a non-zero window,
 * from must equal rankingWindowStart(until, days).
 */
package com.obrivex.android.platform

import kotlin.math.floor

internal fun validateRankingEntries(
    items: List<AppListing>,
    metric: String,
    until: String?,
) {
    // Blank ids and repeated ids both reject the entry, because add returns false for an id
    // already seen.
    val identities = mutableSetOf<String>()
    val untilMillis = until?.let(::parseComplianceInstant)
    // Starting at positive infinity lets the first score pass the non-increasing check.
    var previousScore = Double.POSITIVE_INFINITY
    for (item in items) {
        val valid =
            run entry@{
                if (item.id.isBlank() || !identities.add(item.id)) return@entry false
                if (metric == "NEW") {
                    // NEW entries return here, so they skip the score checks. A blank publishedAt
                    // passes, and any other value must parse and fall strictly before until, when
                    // until is given.
                    if (item.publishedAt.isBlank()) return@entry true
                    val publishedAt = parseComplianceInstant(item.publishedAt)
                    return@entry publishedAt != null && (untilMillis == null || publishedAt < untilMillis)
                }
                // A null vote count is treated as 0, so it fails the positive-count rule.
                if (metric in setOf("LIKE", "DIRT")) {
                    val percent = item.rankingVotePercent ?: return@entry false
                    if (!percent.isFinite() || percent !in 0.0..100.0) return@entry false
                    if ((item.rankingVoteCount ?: 0L) <= 0L) return@entry false
                }
                val score =
                    if (metric == "UPDATE") {
                        item.rankingUpdateDays?.toDouble()
                    } else {
                        item.rankingMetricValue
                    }
                // Scores must be non-increasing; non-fractional metrics must be safe integers.
                val scoreValid =
                    score != null &&
                        score.isFinite() &&
                        score >= 0 &&
                        score <= previousScore &&
                        (
                            metric in setOf("TRENDING", "LIKE", "DIRT") ||
                                (
                                    score % 1.0 == 0.0 &&
                                        score <= 9.007199254740991E15
                                )
                        )
                // The last accepted score becomes the upper bound for the next entry.
                if (scoreValid) previousScore = score!!
                scoreValid
            }
        // The first invalid entry throws an IllegalStateException and stops the loop.
        check(valid) { "排行榜统计暂未同步，请稍后重试" }
    }
}

internal fun defaultRankingDays(metric: String): Int =
    when (metric) {
        "NEW" -> 0
        "DOWNLOAD" -> 0
        "TRENDING" -> 7
        "LIKE", "DIRT" -> 180
        else -> 30
    }

/**
 * For example, LIKE with 14 days becomes 180, while 7 days is kept for any metric.
 */
internal fun normalizedRankingDays(metric: String, days: Int): Int =
    days.takeIf { it in setOf(0, 7, 30, 180) } ?: defaultRankingDays(metric)

internal fun validateRankingWindow(
    metric: String,
    days: Int,
    actualMetric: String,
    actualDays: Int?,
    from: String?,
    until: String?,
    zone: String,
) {
    val actualUntil = until?.let(::parseComplianceInstant)
    val actualFrom = from?.let(::parseComplianceInstant)
    // With 0 days, from must be absent. Otherwise from must parse and must not be later than
    // until.
    check(
        metric == actualMetric &&
            actualDays != null &&
            days == actualDays &&
            zone == "Asia/Shanghai" &&
            actualUntil != null &&
            (
                if (days == 0) from == null
                else actualFrom != null && actualFrom <= actualUntil
            ),
    ) { "排行榜统计周期不匹配，请重新加载" }
    if (days == 0) return
    // The until!! is safe because actualUntil is non-null here. A null start, for example from a
    // day count other than 7, 30 or 180, never equals the non-null actualFrom.
    check(
        actualFrom == rankingWindowStart(until!!, days),
    ) { "排行榜统计起止时间不正确，请重新加载" }
}

internal fun rankingWindowStart(until: String, days: Int): Long? {
    val untilMillis = parseComplianceInstant(until) ?: return null
    return when (days) {
        7, 30 -> beijingDayWindowStart(untilMillis, days)
        180 -> calendarHalfYearWindowStart(until)
        else -> null
    }
}

// Start of the Beijing (UTC+8) day that lies days - 1 days before the day containing endMillis.
private fun beijingDayWindowStart(endMillis: Long, days: Int): Long {
    val beijingEnd = endMillis + 8 * 60 * 60 * 1000L
    // Using floor makes instants before the epoch round down to the right day. For example, with
    // endMillis 100,000,000 and 7 days, the Beijing value is 128,800,000, which is day 1, and the
    // start is -460,800,000.
    val currentDay = floor(beijingEnd.toDouble() / 86_400_000L).toLong()
    return currentDay * 86_400_000L - 8 * 60 * 60 * 1000L - (days - 1) * 86_400_000L
}

// Same Beijing calendar date six months earlier, clamped to the length of that month.
private fun calendarHalfYearWindowStart(until: String): Long? {
    // The text before the first space must split into exactly three slash-separated parts,
    // year/month/day, or the result is null.
    val dateParts =
        formatBeijingDateTime(until).substringBefore(' ')
            .split('/')
            .takeIf { it.size == 3 } ?: return null
    val endYear = dateParts[0].toIntOrNull() ?: return null
    val endMonth = dateParts[1].toIntOrNull() ?: return null
    // For example, August 31 becomes February of the same year, and the day is clamped to 28 or
    // 29. March becomes September of the previous year.
    var startMonth = endMonth - 6
    var startYear = endYear
    if (startMonth <= 0) {
        startMonth += 12
        startYear -= 1
    }
    val isLeapYear = startYear % 4 == 0 && (startYear % 100 != 0 || startYear % 400 == 0)
    val daysInMonth =
        when (startMonth) {
            2 -> if (isLeapYear) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
    val startDay = (dateParts[2].toIntOrNull() ?: return null).coerceAtMost(daysInMonth)
    // Midnight is first read as UTC, and subtracting 8 hours turns it into Beijing midnight.
    return parseComplianceInstant(
        "${startYear.toString().padStart(4, '0')}-${startMonth.toString().padStart(2, '0')}-${startDay.toString().padStart(2, '0')}T00:00:00Z",
    )?.minus(8 * 60 * 60 * 1000L)
}
