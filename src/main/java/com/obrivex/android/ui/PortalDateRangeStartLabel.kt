/*
 * Shows the start date of the range from shared state in a row, and the text updates when that
 * state changes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.PortalDateRangeStartLabel(start: MutableState<String>) {
    Text("开始：${start.value}")
}
