/*
 * Dismisses the guest recovery confirmation by clearing confirm, and is disabled while busy so it
 * cannot close mid-request.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun GuestRecoveryCancelButton(
    busy: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
) {
    TextButton(enabled = !busy.value, shape = AppCorners.control, onClick = { confirm.value = false }) { Text("取消") }
}
