/*
 * Draws a single bold 16sp text label inside a row scope, with the label string fixed when the
 * class is constructed.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class CreatorBottomActionLabel(private val label: String) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
