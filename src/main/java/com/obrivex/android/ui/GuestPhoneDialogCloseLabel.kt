/*
 * Picks the dismiss text: uncertain wins, then BOUND or SWITCHED gives plain close, anything else
 * keep-browsing-as-guest.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.GuestPhoneDialogCloseLabel(
    state: GuestPhoneDialogState,
) {
    Text(
        if (state.uncertain) "关闭，稍后核对账号"
        else if (state.outcomeState in listOf("BOUND", "SWITCHED")) "关闭" else "继续游客浏览",
        fontSize = 14.sp,
    )
}
