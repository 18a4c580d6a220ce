/*
 * Composable body for a flow row of portal actions, written as a class so its inputs are held as
 * fields. The copy-address button is always emitted, and a preview button follows only for a
 * published work.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.CreatorWork

internal class PortalActions(
    private val clipboard: ClipboardManager,
    private val url: String,
    private val work: JsonValue?,
    private val preview: (CreatorWork) -> Unit,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        TextButton(
            onClick = CopyUrlAction(clipboard, url),
            shape = AppCorners.control,
        ) { Text("复制地址", color = PortalBrand, fontSize = 13.sp) }
        // The status must equal "PUBLISHED" exactly. A null work or any other status shows only
        // the copy button. Because work is a private val, the null check smart-casts it for
        // PreviewWorkAction.
        if (work != null && work.text("status") == "PUBLISHED") {
            // weight is only available inside FlowRowScope, so the preview button is emitted
            // within the scope receiver. There it takes the remaining row width next to the copy
            // button.
            scope.run {
                Button(
                    onClick = PreviewWorkAction(preview, work),
                    modifier = Modifier.weight(1f).heightIn(min = 46.dp),
                    shape = AppCorners.control,
                ) { PortalButtonLabel(Icons.Filled.Visibility, "预览作品") }
            }
        }
    }
}
