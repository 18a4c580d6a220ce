/*
 * Renders a document node as its plain text in a small monospace font. Because of the horizontal
 * scroll, long lines scroll sideways instead of wrapping. The scroll position is remembered across
 * recompositions of this call site. The padding is applied inside the scrolled content, so it
 * scrolls along with the text.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class NativeDocumentNodeContent(
    private val node: DocumentNode,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val plain = node.plain()
        Text(
            text = plain,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 20.sp,
        )
    }
}
