/*
 * Shows a retry-permanent-delete label when state equals "DELETING", else a plain delete label.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DeleteButtonLabel(state: String) {
    Text(if (state == "DELETING") "重试永久删除" else "删除")
}
