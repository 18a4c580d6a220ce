/*
 * Reads non-negative whole-number counts from JSON and adds them up without passing the largest
 * exact double. It prefers a supplied period total. Otherwise it sums the daily trend, but only
 * after checking that the trend covers each day of the period exactly once.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.parseComplianceInstant

// Largest integer a double can hold exactly.
internal const val CREATOR_MAX_COUNT = 9_007_199_254_740_991L

/**
 * Returns null unless the value is a finite whole number from 0 to CREATOR_MAX_COUNT. For example,
 * 3.0 gives 3, while 3.5 or -1 give null.
 */
internal fun JsonValue?.metricCount(key: String): Long? =
    (this?.get(key) as? JsonValue.Num)
        ?.value
        ?.takeIf { it.isFinite() && it >= 0 && it <= CREATOR_MAX_COUNT && it % 1 == 0.0 }
        ?.toLong()

/**
 * Each value is compared with the room left below the limit, so the total cannot overflow. Any
 * null or out-of-range entry makes the whole sum unknown. An empty list gives 0.
 */
internal fun sumKnown(values: List<Long?>): Long? {
    var total = 0L
    values.forEach { value ->
        if (value == null || value < 0 || value > CREATOR_MAX_COUNT - total) return null
        total += value
    }
    return total
}

internal fun periodCount(data: JsonValue, metric: PortalMetric): Long? {
    // A non-null periodTotals wins even when it lacks the metric; the result is then null.
    data.get("summary")?.get("periodTotals")?.takeUnless { it.isNull }?.let { return it.metricCount(metric.name) }
    val dayCount = data.metricCount("days")?.takeIf { it in 1..366 }?.toInt() ?: return null
    val startMs = parseComplianceInstant(text(data, "startAt")) ?: return null
    val endMs = parseComplianceInstant(text(data, "endAt")) ?: return null
    val dayMs = 86_400_000L
    // The start must fall on a whole-day boundary and the span must be exactly dayCount days. For
    // example, 7 days needs endMs - startMs = 604,800,000.
    if (
        startMs % dayMs != 0L ||
        endMs - startMs != dayCount.toLong() * dayMs ||
        startMs < 0
    ) return null
    val rows = data.get("trend")?.arrayValue ?: return null
    if (rows.size != dayCount) return null
    val dates = rows.map { text(it, "date") }.toSet()
    if (dates.size != dayCount) return null
    // Row count and distinct dates both equal dayCount, so requiring every day from the start to
    // appear matches rows to days one to one.
    repeat(dayCount) { index ->
        if (portalDate(startMs / dayMs + index) !in dates) return null
    }
    return sumKnown(rows.map { row -> row["metrics"].metricCount(metric.name) })
}
