/*
 * Renders one legend row inside a Row: a coloured dot, the metric label, the value and its
 * percentage of total. The colour and value come from the same index into lists that must line up
 * with the chart's.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.PortalLegendItem(
    colors: List<Color>,
    index: Int,
    metric: PortalMetric,
    values: List<Long>,
    total: Long?,
) {
    Text("●", color = colors[index])
    Spacer(Modifier.width(8.dp))
    // The weight lets the label take the spare width, pushing the number and percentage to the
    // row's end.
    Text(metric.label, modifier = Modifier.weight(1f))
    Text(portalNumber(values[index]))
    Spacer(Modifier.width(8.dp))
    Text(portalPercent(values[index], total))
}
