/*
 * Provides a button that leaves edit mode.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.PortalEditToggle(editing: MutableState<Boolean>) {
    // Only editing is cleared, so name, code and other editor text keep their values.
    TextButton(onClick = { editing.value = false }, shape = AppCorners.control) { Text("取消编辑") }
}
