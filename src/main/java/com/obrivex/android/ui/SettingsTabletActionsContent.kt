/*
 * Renders two tablet settings rows: one shows the formatted cache size and passes clicks to the
 * caller's clear-cache callback, the other opens the system settings.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable

internal class SettingsTabletActionsContent(
    private val cacheBytes: Long,
    private val compactLandscape: Boolean,
    private val onClearCache: () -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The subtitle formats the byte count fixed at construction, so showing a new size after
        // clearing needs a new instance with the updated value.
        SettingsTabletItem(icon = Icons.Default.DeleteSweep, title = "\u6e05\u7406\u7f13\u5b58", subtitle = formatBytes(cacheBytes), compactLandscape = compactLandscape, onClick = {
            onClearCache()
        })
        SettingsTabletItem(icon = Icons.Default.VerifiedUser, title = "\u7cfb\u7edf\u6743\u9650", subtitle = "\u901a\u77e5\u3001\u5b58\u50a8\u4e0e\u7cfb\u7edf\u5165\u53e3", compactLandscape = compactLandscape, onClick = {
            openSystemSettings()
        })
    }
}
