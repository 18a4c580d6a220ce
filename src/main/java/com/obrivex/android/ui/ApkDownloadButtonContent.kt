/*
 * Draws the download button's inner row, driven by the shared busy flag. While the flag is set it
 * shows a small spinner and a fixed preparing label. Otherwise it shows the action icon and the
 * caller's label.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ApkDownloadButtonContent(apkDownloadBusy: MutableState<Boolean>, apkDownloadLabel: String) {
    // Shifts the row half a pixel to the right only while idle; the busy layout with the spinner
    // is not shifted.
    Row(
        Modifier.graphicsLayer { translationX = if (apkDownloadBusy.value) 0f else 0.5f },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Reading the MutableState subscribes this composable, so when ApkDownloadAction clears
        // the flag in its finally block, the icon and label come back.
        if (apkDownloadBusy.value) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            WorkDetailActionIcon(true)
        }
        Spacer(Modifier.width(8.dp))
        // While busy, the caller's apkDownloadLabel is ignored.
        Text(
            text = if (apkDownloadBusy.value) "正在准备…" else apkDownloadLabel,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
    }
}
