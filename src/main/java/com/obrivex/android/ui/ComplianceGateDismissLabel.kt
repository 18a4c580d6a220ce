/*
 * Picks the dismiss button text. When an onDismiss callback is supplied, the text offers to close;
 * otherwise it offers to log out. The callback is never invoked here; it is only checked for null.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class ComplianceGateDismissLabel(
    private val onDismiss: (() -> Unit)?,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = if (onDismiss != null) "关闭" else "退出登录",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
    }
}
