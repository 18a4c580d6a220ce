/*
 * Renders the confirm button's label inside a row, showing a processing text while the busy flag
 * is true and the mutation's confirmLabel otherwise.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PortalMutationConfirmLabel(
    private val action: PortalMutation,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Label() { Text(if (busy.value) "处理中…" else action.confirmLabel) }
}
