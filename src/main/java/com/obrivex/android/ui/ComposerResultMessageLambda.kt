/*
 * Renders a result message as two full-width centered texts: the pair's first value as a bold 24sp
 * heading, and its second as a muted 14sp body below it. It takes a LazyItemScope so it can be
 * called from a lazy list item.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Result title (first) and description (second), both centered.
internal class ComposerResultMessageLambda(
    private val message: Pair<String, String>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text = message.first,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The 12dp top padding separates the body from the heading, and the 22sp line height on
        // 14sp text spaces out descriptions that wrap onto several lines.
        Text(
            text = message.second,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
        )
    }
}
