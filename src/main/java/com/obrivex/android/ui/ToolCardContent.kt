/*
 * Renders the expanded body of a tool card as a top-aligned column of small monospace text, with
 * the call arguments first and the tool's result below them; each part appears only when it has
 * content and is cut to a fixed length.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Expanded body of a tool card: the call arguments and the tool's result.
@Composable
internal fun AnimatedVisibilityScope.ToolCardContent(msg: UiMessage) {
    Column(
        modifier = Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Empty argument objects are not shown.
        val toolArgs = msg.toolArgs?.takeIf { it.isNotBlank() && it != "{}" }
        if (toolArgs != null) {
            // The arguments are cut to 500 characters before the fixed prefix is added, so the
            // prefix does not count toward the limit; a 600-character argument string shows its
            // first 500.
            val value = "\u53c2\u6570: " + toolArgs.take(500)
            Text(
                text = value,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.secondary,
                fontFamily = FontFamily.Monospace
            )
        }
        // Whitespace-only results are skipped the same way as missing ones.
        val toolResult = msg.toolResult?.takeIf { it.isNotBlank() }
        if (toolResult != null) {
            // The gap is added only when a result follows, so a card that shows only arguments has
            // no trailing space.
            Spacer(Modifier.height(4.dp))
            Text(
                text = toolResult.take(800),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
