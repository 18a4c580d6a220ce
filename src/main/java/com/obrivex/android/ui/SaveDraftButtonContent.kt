/*
 * Fills a button row with an 18dp spinner while sending, or with a text label otherwise. The label
 * depends only on whether onSaveDraft is supplied; the callback is never invoked here.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.SaveDraftButtonContent(
    sending: Boolean,
    onSaveDraft: (() -> Unit)?
) {
    if (sending) {
        CircularProgressIndicator(
            Modifier.size(18.dp),
            color = Color(0xFF777E8A),
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = if (onSaveDraft != null) "确认" else "发送",
            fontSize = 15.sp
        )
    }
}
