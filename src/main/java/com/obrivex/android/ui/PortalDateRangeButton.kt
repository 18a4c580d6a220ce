/*
 * Shows an apply button for a date range, and a click passes the start and end strings held in
 * shared state to onApply.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun PortalDateRangeButton(
    span: Long,
    start: MutableState<String>,
    end: MutableState<String>,
    onApply: (String, String) -> Unit,
) {
    // The range must cover 1..366 days and must not end after today.
    val valid = 1L <= span && span < 367L && end.value <= portalToday()
    val controlShape = AppCorners.control
    // Remembered per onApply; the lambda reads the states when clicked, so later date edits are
    // still sent.
    val onClickApply = remember(onApply) {
        {
            onApply(start.value, end.value)
        }
    }
    TextButton(
        enabled = valid,
        onClick = onClickApply,
        shape = controlShape,
    ) { Text("应用") }
}
