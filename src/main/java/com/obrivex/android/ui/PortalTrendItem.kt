/*
 * Shows a trend card whose two dropdowns write into caller-owned MutableState values for grain and
 * metric. The chart below reads those same states, so a new selection re-aggregates the data by
 * the chosen grain and redraws it for the chosen metric. An explanatory disclosure closes the
 * card.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.core.JsonValue

internal class PortalTrendItem(
    private val data: JsonValue,
    private val grainState: MutableState<String>,
    private val metricState: MutableState<String>,
    private val supported: Boolean,
) {
    @Composable
    fun LazyItemScope.invoke() {
        PortalCard("数据趋势") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AnalyticsSelect("统计粒度", grainState.value, grains, modifier = Modifier.weight(1f)) { grainState.value = it }
                // The comment metric is only offered when it is supported
                AnalyticsSelect("指标", metricState.value, PortalMetric.entries.filter { supported || it != PortalMetric.COMMENT }.map { it.name to it.label }, modifier = Modifier.weight(1f)) { metricState.value = it }
            }
            // metricState must hold a PortalMetric entry name, because valueOf throws on any other
            // string; the metric select writes names through it.name.
            PortalTrend(aggregatePortal(data, grainState.value), PortalMetric.valueOf(metricState.value))
            PortalDisclosure("数据口径与图表说明", { PortalTrendDisclosureContent(data, supported) })
        }
    }
}
