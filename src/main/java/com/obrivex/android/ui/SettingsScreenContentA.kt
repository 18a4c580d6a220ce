/*
 * Holds the thirteen arguments for settingsScreenBodyA so the body can be handed around as a
 * no-argument composable lambda, and each invocation passes them through in declaration order.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable

internal class SettingsScreenContentA(
    private val enabled: Boolean,
    private val accent: Long,
    private val onA: () -> Unit,
    private val onB: () -> Unit,
    private val onC: () -> Unit,
    private val onD: (Boolean) -> Unit,
    private val onE: () -> Unit,
    private val updateState: AppUpdateUiState,
    private val showBanner: Boolean,
    private val showBadge: Boolean,
    private val isUpdating: Boolean,
    private val level: Int,
    private val maxLevel: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments go by position: showBanner, showBadge and isUpdating share Boolean, and level
        // and maxLevel share Int, so swapping any of them still compiles.
        settingsScreenBodyA(
            enabled,
            accent,
            onA,
            onB,
            onC,
            onD,
            onE,
            updateState,
            showBanner,
            showBadge,
            isUpdating,
            level,
            maxLevel,
        )
    }
}
