/*
 * Supplies the label text for an update button as RowScope content.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AboutDialogUpdateLabel(
    private val update: AppUpdateUiState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only READY_TO_INSTALL shows the install wording; every other phase shows the update-now
        // wording.
        Text(if (update.phase == AppUpdatePhase.READY_TO_INSTALL) "安装更新" else "立即更新")
    }
}
