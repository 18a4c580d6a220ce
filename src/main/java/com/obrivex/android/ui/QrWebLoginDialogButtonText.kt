/*
 * Labels the dismiss button. It reads as a login cancellation only while a ticket is held and no
 * confirmation was attempted, and as a plain close otherwise.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.QrWebLoginTicket

@Composable
private fun RowScope.QrWebLoginDialogButtonText(
    confirmationAttemptedState: MutableState<Boolean>,
    ticketState: MutableState<QrWebLoginTicket?>,
) {
    Text(if (!confirmationAttemptedState.value && ticketState.value != null) "取消登录" else "关闭")
}
