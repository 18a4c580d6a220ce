/*
 * Adds a small review icon, a 5dp gap and the given label text to an enclosing Row. As a RowScope
 * extension, it can only be placed inside a row, such as a button's content.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.WriteReviewLabel(writeLabel: String) {
    Icon(Icons.Default.RateReview, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(5.dp))
    Text(writeLabel, fontSize = 13.sp)
}
