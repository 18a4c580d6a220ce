/*
 * Builds the banner upload button's RowScope content: a leading progress spinner or upload icon,
 * followed by a status label.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AppearanceMediaUploadButtonContent(
    private val uploadingBanner: MutableState<Boolean>,
    private val mediaStage: State<String?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // While uploading, a 14 dp spinner replaces the 16 dp upload icon, and both branches add
        // the same 6 dp gap before the label.
        if (appearancePageUploadingBanner(uploadingBanner)) {
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
        } else {
            Icon(Icons.Default.UploadFile, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }
        // A non-null media stage string wins over both fallbacks; without one, the label reads
        // processing during an upload and upload banner otherwise.
        Text(appearancePageMediaStage(mediaStage) ?: if (appearancePageUploadingBanner(uploadingBanner)) "处理中" else "上传横图", fontSize = 12.sp)
    }
}
