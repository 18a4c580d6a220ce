/*
 * Exposes app update state as a flow, with calls to check and start updates.
 */
package com.obrivex.android.ui

import kotlinx.coroutines.flow.StateFlow

interface PlatformAppUpdateController {
    val state: StateFlow<AppUpdateUiState>
    fun checkForUpdate()
    fun startUpdate()
}
