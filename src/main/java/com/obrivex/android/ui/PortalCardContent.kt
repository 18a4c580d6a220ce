package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PortalCardContent(
    private val supported: Boolean,
    private val customDelegate: MutableState<Boolean>,
    private val onApply: (String, String, String) -> Unit,
    private val today: String,
    private val presetDelegate: MutableState<String>,
    private val startDelegate: MutableState<String>,
    private val endDelegate: MutableState<String>,
    private val result: PortalResource,
    private val appDelegate: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Month, last-month and custom ranges are offered only when supported. The month cases
        // assume today is "yyyy-MM-dd", so take(7) plus "-01" gives the first of the current
        // month.
        AnalyticsSelect("时间范围", presetDelegate.value, listOf("7" to "近 7 天", "30" to "近 30 天", "90" to "近 90 天") + if (supported) listOf("month" to "本月", "lastMonth" to "上月", "custom" to "自选区间") else emptyList(), modifier = Modifier.weight(1f)) { value ->
            when (value) {
                "custom" -> customDelegate.value = true
                "month" -> onApply(today.take(7) + "-01", today, value)
                // One day before the first of this month is the last day of the previous month.
                "lastMonth" -> portalShift(today.take(7) + "-01", -1).let { previous -> onApply(previous.take(7) + "-01", previous, value) }
                else -> {
                    // A day-count preset is stored directly and clears any explicit start and end,
                    // while month presets go through onApply with concrete dates.
                    presetDelegate.value = value
                    startDelegate.value = ""
                    endDelegate.value = ""
                }
            }
        }
        // "appOptions" wins over "apps" when both exist. The leading blank id is the all-works
        // entry, so the list is never empty.
        val apps = listOf("" to "全部作品") + rows(result.data?.get("appOptions") ?: result.data?.get("apps")).map { row -> text(row, "id") to text(row, "name") }
        AnalyticsSelect("作品", appDelegate.value, apps, supported, Modifier.weight(1f)) { appDelegate.value = it }
        }
    }
}
