/*
 * Renders the given date string as-is as a bold 18sp heading, with no parsing or formatting, so
 * callers must pass display-ready text.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ActivityDateText(
    private val date: String
) {
    @Composable
operator fun invoke() {
    Text(
        text = date,
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 8.dp),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}
}
