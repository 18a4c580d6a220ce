/*
 * Shows the label for the category expand or collapse toggle in a row; it reads the flag but never
 * sets it.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.PortalCategoryToggle(rows: List<Group>, all: MutableState<Boolean>) {
    // When collapsed, the label gives the group count, so 5 rows show "展开全部 5 组".
    Text(if (all.value) "收起" else "展开全部 ${rows.size} 组")
}
