/*
 * Turns creator-portal JSON into display text. Extension readers pull strings, whole-number
 * counts, flags and row lists out of a possibly null JsonValue. Formatters then render those
 * values as grouped numbers, yuan amounts from cents, percentages and Chinese labels. Date helpers
 * convert between "yyyy-MM-dd" strings and day counts from 1970-01-01, which lets trend rows be
 * grouped into week or month buckets. portalCsv writes rows of cells as spreadsheet text.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.formatRankingDateTime
import com.obrivex.android.platform.nowEpochMillis

import io.ktor.http.encodeURLParameter

const val CREATOR_WEB = "https://creator.portal.example"
val LocalCreatorPageActive = compositionLocalOf { true }

fun String.portalEncoded(): String = encodeURLParameter()
@JvmName("portalEncodedValue")
fun portalEncoded(value: String): String = value.portalEncoded()

/** APPROVED/VERIFIED 时再按 creatorVerified 区分；显式传入的 submitted 优先。 */
fun JsonValue?.creatorStatusLabel(submitted: Boolean? = null): String {
    // A missing or blank status counts as UNVERIFIED, so a null receiver yields the UNVERIFIED
    // label.
    val raw = text("status").ifBlank { "UNVERIFIED" }
    if (raw !in setOf("APPROVED", "VERIFIED")) return portalStatus(raw)
    return when (submitted ?: this?.get("creatorVerified")?.boolValue) {
        true -> "已认证创作者"
        false -> "已实名，待提交首部作品"
        null -> "已完成实名认证"
    }
}

fun JsonValue?.text(key: String): String = this?.get(key)?.stringValue.orEmpty()

/**
 * Only finite whole numbers within ±(2^53−1) are accepted, the range where a double holds every
 * integer exactly; 3.5, NaN or 1e20 give null instead of a rounded Long.
 */
fun JsonValue?.count(key: String): Long? =
    this?.get(key)?.doubleValue
        ?.takeIf { it.isFinite() && kotlin.math.abs(it) <= 9_007_199_254_740_991.0 && it % 1.0 == 0.0 }
        ?.toLong()

/**
 * A null receiver, a missing key or a non-boolean value all read as false.
 */
fun JsonValue?.flag(key: String): Boolean = this?.get(key)?.boolValue == true

/** An address the portal may open: https only, a site-relative path resolved against the portal host; otherwise null. */
internal fun safePortalUrl(raw: String): String? =
    raw.trim().takeIf { it.isNotEmpty() }?.let(AbsoluteUrlMapper)?.takeIf { it.startsWith("https://") && it.none(Char::isWhitespace) }

/**
 * A bare array is used as is, otherwise the "content" array of a paged object is used; anything
 * else gives an empty list.
 */
fun JsonValue?.rows(): List<JsonValue> = this?.arrayValue ?: this?.get("content")?.arrayValue.orEmpty()

/**
 * Digits are grouped from the right: 1234567 reverses to "7654321", chunks to "765,432,1" and
 * reverses back to "1,234,567". The sign is removed first so it stays out of the groups, and null
 * shows as a dash.
 */
fun portalNumber(value: Long?): String =
    value?.let { (if (it < 0) "-" else "") + it.toString().removePrefix("-").reversed().chunked(3).joinToString(",").reversed() } ?: "—"

/**
 * Values are cents: -12345 becomes "-¥123.45", and 5 becomes "¥0.05" through the two-digit
 * padding.
 */
fun portalMoney(value: Long?): String = value?.let {
    val sign = if (it < 0) "-" else ""; val abs = kotlin.math.abs(it)
    "$sign¥${abs / 100}.${(abs % 100).toString().padStart(2, '0')}"
} ?: "—"

fun portalTime(value: String): String = formatRankingDateTime(value)
/**
 * Rounds to one decimal through a Double: 1 of 3 gives 333.33, rounded to 333.0, then 33.3,
 * printed "33.3%"; 1 of 2 prints "50.0%". A zero or null total gives a dash.
 */
fun portalPercent(value: Long?, total: Long?): String = if (value == null || total == null || total == 0L)
    "—" else "${kotlin.math.round(value.toDouble() / total * 1000) / 10}%"

fun portalStatus(status: String): String = mapOf(
    "DRAFT" to "草稿", "PUBLISHED" to "已发布", "PENDING_REVIEW" to "审核中", "REJECTED" to "未通过",
    "HIDDEN" to "已下架", "ARCHIVED" to "已归档", "DELETING" to "删除待完成", "QUEUED" to "排队中",
    "PREPARING" to "准备中", "BUILDING" to "构建中", "SCANNING" to "检测中", "SBOM" to "依赖检查中",
    "SIGNING" to "签名中", "DEPLOYING" to "部署中", "VERIFYING" to "验证中", "STARTING" to "启动中",
    "STOPPING" to "停止中", "RUNNING" to "运行中", "DEGRADED" to "运行异常", "STOPPED" to "已停止",
    "FAILED" to "失败", "CLEANUP_REQUIRED" to "待清理", "BILLING_SUSPENDED" to "已暂停", "DELETED" to "已删除",
    "APPROVED" to "已通过", "VERIFIED" to "已认证", "PENDING" to "审核中", "UNVERIFIED" to "未认证",
    "AUTO_REVIEW" to "自动审核中", "HUMAN_REVIEW" to "人工审核中", "SECOND_REVIEW" to "复核中",
    "AUTO_APPROVED" to "审核通过", "AUTO_REJECTED" to "未通过", "RETURNED" to "待修改", "WITHDRAWN" to "已撤回",
    "REQUESTED" to "待审核", "PROCESSING" to "处理中", "SUCCEEDED" to "已到账", "SALE" to "销售入账",
    "GIFT" to "礼物收益",
    "APPROVED" to "审核已通过", "FAILED" to "未成功", "ADJUSTMENT" to "结算调整",
    "REFUND" to "退款扣减", "WITHDRAWAL" to "提现", "WITHDRAWAL_REVERSAL" to "提现退回"
)[status] ?: status.ifBlank { "未提供" }

fun portalType(type: String): String = mapOf("WEB" to "网页应用", "APK" to "Android 应用",
    "EXE" to "Windows 应用", "MAC" to "macOS 应用", "LINUX" to "Linux 应用")[type] ?: type

/**
 * For current data the metric's field is read from the app itself; otherwise its name is read
 * inside periodTotals.
 */
fun appCount(app: JsonValue, metric: PortalMetric, current: Boolean): Long? =
    (if (current) app else app.get("periodTotals")).metricCount(if (current) metric.field else metric.name)

fun portalDownloads(record: JsonValue?, current: Boolean): PortalDownloads {
    val totals = if (current) record?.get("downloadKinds") else record?.get("periodTotals")
    val source = totals.metricCount(if (current) "source" else "DOWNLOAD_SOURCE")
    val packaged = totals.metricCount(if (current) "package" else "DOWNLOAD_PACKAGE")
    val total = if (current) record.metricCount("downloads") else totals.metricCount("DOWNLOAD")
    // For period data the unclassified count is derived: total 100, source 30, package 50 gives
    // 20. Writing the check as packaged <= total - source avoids adding the two parts. A missing
    // part, or parts above the total, gives null.
    val unclassified = if (current) totals.metricCount("unclassified") else
        if (total != null && source != null && packaged != null && source <= total && packaged <= total - source)
            total - source - packaged else null
    return PortalDownloads(source, packaged, unclassified)
}

fun aggregatePortal(data: JsonValue, grain: String): List<PortalDay> = data.get("trend").rows()
    .groupBy {
        val raw = it.text("date")
        when (grain) {
            "week" -> portalShift(raw, -((portalEpochDay(raw) + 3) % 7).toInt())
            "month" -> raw.take(7)
            else -> raw
        }
    }.map { (date, rows) -> PortalDay(date, PortalMetric.entries.associateWith { metric ->
        sumKnown(rows.map { it.get("metrics").metricCount(metric.name) })
    }) }

private fun leap(year: Int) = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
private fun monthDays(year: Int, month: Int) = when (month) {
    2 -> if (leap(year)) 29 else 28; 4, 6, 9, 11 -> 30; else -> 31
}
/**
 * Adds the lengths of the whole years and months before the date, so 1970-03-01 gives 31+28+0 =
 * 59. Malformed or out-of-range input throws.
 */
fun portalEpochDay(date: String): Long {
    val (y, m, d) = date.split('-').map { it.toInt() }
    require(y in 1970..9999 && m in 1..12 && d in 1..monthDays(y, m))
    return (1970 until y).sumOf { if (leap(it)) 366L else 365L } +
        (1 until m).sumOf { monthDays(y, it).toLong() } + (d - 1L)
}
/**
 * Subtracts whole years, then whole months, and the remainder plus one is the day of the month.
 * For 59, January leaves 28 and February leaves 0, which gives 1970-03-01.
 */
fun portalDate(epochDay: Long): String {
    require(epochDay >= 0)
    var remaining = epochDay; var y = 1970
    while (remaining >= if (leap(y)) 366 else 365) remaining -= if (leap(y++)) 366 else 365
    var m = 1
    while (remaining >= monthDays(y, m)) remaining -= monthDays(y, m++)
    return "$y-${m.toString().padStart(2, '0')}-${(remaining + 1).toString().padStart(2, '0')}"
}
fun portalToday(): String = portalDate(nowEpochMillis() / 86_400_000)
/**
 * Results before 1970-01-01 are clamped to that day.
 */
fun portalShift(day: String, delta: Int): String = portalDate((portalEpochDay(day) + delta).coerceAtLeast(0))
/**
 * A byte-order mark leads the text, rows are joined with CRLF, and every cell is quoted with inner
 * quotes doubled; null cells read 未提供.
 */
fun portalCsv(rows: List<List<Any?>>): String = "\uFEFF" + rows.joinToString("\r\n") { row ->
    row.joinToString(",") { cell ->
        val value = cell?.toString() ?: "未提供"
        // Cells starting with =, +, - or @ after any leading spaces get an apostrophe prefix, so
        // spreadsheets show them as text and do not evaluate them as formulas.
        val safe = if (value.trimStart().firstOrNull() in listOf('=', '+', '-', '@')) "'$value" else value
        "\"${safe.replace("\"", "\"\"")}\""
    }
}
