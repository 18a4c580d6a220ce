/*
 * Shows the revoke button's label, switching its text while the shared busy flag is true.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.RevokeButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "正在解除…" else "确认解除")
}
