/*
 * Builds the data centre's analytics query from range, work and trend choices that survive
 * recreation, loads it through portalResource and lays out the range card, summary, trend and web
 * link. The server's rangeSupported flag hides comment totals and the previous/next range buttons
 * when it is false. The range card and the range actions both write start, end and preset through
 * one apply callback. A new pair of dates then changes the query and reloads the data.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

/** The trend's grains: value to label. */
val grains = listOf("day" to "按日", "week" to "按周", "month" to "按月")

/** The data centre: the period's totals, its range with the way to the previous or next one, and the trend of one metric. */
@Composable
fun PortalAnalytics(model: AppViewModel, revision: Int) {
    val today = portalToday()
    // Starts on the preset "30" with no explicit dates, which makes the query "days=30".
    val preset = rememberSaveable { mutableStateOf("30") }
    val start = rememberSaveable { mutableStateOf("") }
    val end = rememberSaveable { mutableStateOf("") }
    val grain = rememberSaveable { mutableStateOf("day") }
    // The metric is saved by its enum name, which keeps it a plain saveable string.
    val metric = rememberSaveable { mutableStateOf(PortalMetric.VIEW.name) }
    val custom = rememberSaveable { mutableStateOf(false) }
    val app = rememberSaveable { mutableStateOf("") }
    // Explicit dates win only when both are set. With one blank, the query falls back to "days="
    // plus the preset.
    val range = if (start.value.isNotBlank() && end.value.isNotBlank()) "startDate=${start.value}&endDate=${end.value}" else "days=${preset.value}"
    // Adds the work filter only when a work is chosen, with its id encoded for the query string.
    val data = portalResource(model, "/api/apps/mine/analytics?$range" + if (app.value.isNotBlank()) "&appId=${app.value.portalEncoded()}" else "", revision)
    val supported = flag(data.data, "rangeSupported")
    // Sets all three range values together so the preset label matches the dates that drive the
    // query.
    val apply: (String, String, String) -> Unit = { from, to, choice ->
        start.value = from
        end.value = to
        preset.value = choice
    }
    PortalPage("") {
        item { PortalResourceState(data) }
        // The range and work selection (PortalCardContent's card).
        item { with(PortalCardItem(supported, custom, apply, today, preset, start, end, data, app)) { Content() } }
        // The summary and trend items appear only once data exists. Loading and errors are shown
        // by the PortalResourceState item above.
        data.data?.let { value ->
            item { PortalAnalyticsSummaryItem(value, supported) }
            item { PortalAnalyticsTrendItem(value, today, supported, apply) }
            item { with(PortalTrendItem(value, grain, metric, supported)) { invoke() } }
        }
        item { PortalWebButton("查看网页版", CreatorStudioSection.Analytics.route) }
    }
}

/** The period's total of each metric (comments only where [supported]). */
@Composable
fun PortalAnalyticsSummary(value: JsonValue, supported: Boolean) {
    PortalCard("数据概览") {
        // Drops the comment metric unless ranges are supported. Every other metric is always
        // listed.
        PortalMetric.entries.filter { supported || it != PortalMetric.COMMENT }.forEach { metric ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                PortalHint(metric.label)
                Text(portalNumber(periodCount(value, metric)), color = creatorInk, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** A [PortalSelect] laid out by [modifier]. */
@Composable
fun AnalyticsSelect(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit,
) {
    Box(modifier) { PortalSelect(label, value, options, enabled, onSelect) }
}

/** One bar per day (or week, month) of [metric], scaled to the largest. */
@Composable
fun PortalTrend(days: List<PortalDay>, metric: PortalMetric) {
    // An empty list or all-zero values give 1, so the division below never divides by zero. For
    // example, values 5 and 20 draw bars filling 0.25 and 1.0 of the width.
    val largest = days.maxOfOrNull { it.values[metric] ?: 0L }?.takeIf { it > 0L } ?: 1L
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        days.forEach { day ->
            val value = day.values[metric]
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(day.date, Modifier.width(84.dp), color = creatorMuted, fontSize = 12.sp)
                Box(Modifier.weight(1f)) {
                    Box(Modifier.fillMaxWidth((value ?: 0L).toFloat() / largest).height(10.dp).background(creatorOrange, AppCorners.control))
                }
                Text(portalNumber(value), fontSize = 12.sp)
            }
        }
    }
}

/** The trend's notes (PortalDisclosureContent) under its disclosure. */
@Composable
fun PortalTrendDisclosureContent(data: JsonValue, supported: Boolean) {
    Column { PortalDisclosureContent(data, supported) }
}

/** The previous range of as many days before [fallbackStart], and the next one up to [today], where ranges are [supported]. */
@Composable
fun FlowRowScope.PortalAnalyticsActions(
    supported: Boolean,
    endDate: String,
    fallbackStart: String,
    fallbackDays: Int,
    onApply: (String, String, String) -> Unit,
    today: String,
) {
    // Shows nothing unless ranges are supported and both dates are at least ten characters long.
    if (!supported || fallbackStart.length < 10 || endDate.length < 10) return
    // With fallbackDays 30, the previous range runs from fallbackStart shifted by -30 to
    // fallbackStart shifted by -1, and its choice is "custom".
    TextButton({ onApply(portalShift(fallbackStart, -fallbackDays), portalShift(fallbackStart, -1), "custom") }, shape = AppCorners.control) { Text("上一段") }
    // The next range starts at endDate shifted by 1 and ends at endDate shifted by fallbackDays,
    // capped at today by string order. The button is disabled once endDate is no longer before
    // today.
    TextButton(
        { onApply(portalShift(endDate, 1), minOf(portalShift(endDate, fallbackDays), today), "custom") },
        enabled = endDate < today,
        shape = AppCorners.control,
    ) { Text("下一段") }
}
