/*
 * Holds the ten arguments for settingsScreenBodyB and replays them, in the same order, whenever
 * this composable lambda is invoked.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable

internal class SettingsScreenContentB(
    private val enabled: Boolean,
    private val accent: Long,
    private val subtitle: String,
    private val updateState: AppUpdateUiState,
    private val onCheckUpdate: () -> Unit,
    private val onOpenReleaseNotes: () -> Unit,
    private val onInstall: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val index: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Calls are positional, so the field order must match the parameter order; the four
        // no-argument callbacks share one type and would swap silently.
        settingsScreenBodyB(
            enabled,
            accent,
            subtitle,
            updateState,
            onCheckUpdate,
            onOpenReleaseNotes,
            onInstall,
            onSelect,
            onDismiss,
            index,
        )
    }
}
