/*
 * Holds ranked listings for a metric and a day span; periods and the range label exist only when
 * until is set, and from is optional.
 */
package com.obrivex.android.platform

data class RankingSnapshot(
    val items: List<AppListing>,
    val metric: String,
    val days: Int,
    val from: String? = null,
    val until: String? = null,
) {
    val supportsPeriods: Boolean get() = until != null
    val rangeLabel: String? get() = until?.let { "${from?.formatBeijingDateTime() ?: "全部历史"} 至 ${it.formatBeijingDateTime()}（北京时间）" }
}
