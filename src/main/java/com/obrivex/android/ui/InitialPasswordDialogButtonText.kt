/*
 * Shows the label for the password dialog button, which switches to a saving message while busy is
 * true.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.InitialPasswordDialogButtonText(busy: Boolean) {
    Text(if (busy) "正在保存…" else "确认并登录")
}
