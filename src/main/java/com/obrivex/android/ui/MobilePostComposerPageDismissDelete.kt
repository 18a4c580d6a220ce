/*
 * Renders the cancel button of the delete dialog, which clears confirmDeleteState to close it
 * without touching any draft or store.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MobilePostComposerPageDismissDelete(
    confirmDeleteState: MutableState<MobilePostDraft?>,
) {
    ConfirmationButton(
        onClick = {
            confirmDeleteState.value = null
        },
    ) {
        Text("取消")
    }
}
