/*
 * Draws two buttons that shift a date range earlier or later by days and pass both new bounds to
 * onApply with the custom preset.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

private class PortalActionButtons(
    private val supported: Boolean,
    private val last: String,
    private val first: String,
    private val days: Int,
    private val onApply: (String, String, String) -> Unit,
    private val today: String,
) {
    @Composable
    fun FlowRowScope.Content() {
            // Both ends move by days, so the span keeps its length; the button stays disabled
            // while first's epoch day is below days.
            TextButton(onClick = { onApply(portalShift(first, -days), portalShift(last, -days), "custom") }, enabled = supported && last.isNotBlank() && portalEpochDay(first) >= days, shape = AppCorners.control) { Text("前一段") }
            // Disabled when the shifted end would come after today by string comparison.
            TextButton(onClick = { onApply(portalShift(first, days), portalShift(last, days), "custom") }, enabled = supported && last.isNotBlank() && portalShift(last, days) <= today, shape = AppCorners.control) { Text("后一段") }
    }
}
