/*
 * Shows a content-declaration notice for a work. The value string is matched against the names of
 * the AppContentDeclaration entries, and a matching entry is drawn as a tinted, rounded box. The
 * box holds an icon next to the entry's title and detail text.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WorkContentDeclaration(value: String) {
    // The match is exact and case-sensitive against the enum constant names. An unknown or empty
    // value returns early and draws nothing, not even the 16dp top padding.
    val declaration = AppContentDeclaration.entries.firstOrNull { it.name == value } ?: return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        shape = AppCorners.control,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The description is null because the icon is decorative, and the texts beside it
            // carry the meaning.
            Icon(Icons.Filled.ErrorOutline, contentDescription = null, modifier = Modifier.size(18.dp))
            // weight(1f) gives the text column the width left over after the 18dp icon and the 8dp
            // gap. Long detail text then wraps instead of pushing past the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The title is built from the fixed label prefix and the entry's title.
                Text(
                    "创作者声明：${declaration.title}",
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The detail is smaller and muted next to the title, and both keep an 18sp line
                // height so their lines stay evenly spaced.
                Text(
                    declaration.detail,
                    fontSize = 11.sp,
                    lineHeight = 18.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
