/*
 * Holds twelve arguments for settingsScreenBodyC, the ContentB set plus showHighlight and count,
 * and forwards them unchanged each time this composable lambda runs.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable

internal class SettingsScreenContentC(
    private val enabled: Boolean,
    private val accent: Long,
    private val subtitle: String,
    private val updateState: AppUpdateUiState,
    private val onCheckUpdate: () -> Unit,
    private val onOpenReleaseNotes: () -> Unit,
    private val onInstall: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val showHighlight: Boolean,
    private val index: Int,
    private val count: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Forwarding is positional: index and count are both Int, so swapping them compiles yet
        // passes the wrong values.
        settingsScreenBodyC(
            enabled,
            accent,
            subtitle,
            updateState,
            onCheckUpdate,
            onOpenReleaseNotes,
            onInstall,
            onSelect,
            onDismiss,
            showHighlight,
            index,
            count,
        )
    }
}
