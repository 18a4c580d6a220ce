/*
 * Composable that renders a URL as a single line of 12sp text and cuts off overflow with an
 * ellipsis, so long addresses never wrap.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

private class UrlText(
    private val url: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = url,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
