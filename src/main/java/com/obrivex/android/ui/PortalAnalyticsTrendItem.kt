/*
 * Builds the range caption and range actions for an analytics trend: the start comes from startAt,
 * the end from the last trend row's date, and the reported day count is passed on as the fallback.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.core.JsonValue

@Composable
internal fun LazyItemScope.PortalAnalyticsTrendItem(
    value: JsonValue,
    today: String,
    supported: Boolean,
    apply: (String, String, String) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Keeps the first 10 characters of startAt; a shorter value stays whole.
        val start = text(value, "startAt").take(10)
        // Reads the date from the last trend row, or from null when trend has no rows.
        val end = text(rows(value["trend"]).lastOrNull(), "date")
        // Falls back to 30 days when the reported range is missing or outside 1..366
        val requestedDays = value.metricCount("days")
            ?.takeIf { it in 1L..366L }
            ?.toInt()
            ?: 30
        // The extra note is added only when end equals today exactly.
        PortalHint("$start 至 $end · UTC${if (end == today) " · 含今日未结束数据" else ""}")
        PortalActions {
            PortalAnalyticsActions(
                supported = supported,
                endDate = end,
                fallbackStart = start,
                fallbackDays = requestedDays,
                onApply = apply,
                today = today,
            )
        }
    }
}
