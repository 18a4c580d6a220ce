/*
 * Shows the busy label while busyState is true and the confirm label otherwise, so the text
 * follows the submit's progress.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ServiceActionConfirmLabel(busyState: MutableState<Boolean>) {
    Text(
        if (busyState.value) {
            "处理中…"
        } else {
            "确认"
        },
    )
}
