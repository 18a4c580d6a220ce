package com.obrivex.android.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The update controller outside MainActivity (or before its update manager exists): updates are
 * not supported there, so the state stays unsupported and the actions do nothing.
 */
object MissingAndroidUpdateController : PlatformAppUpdateController {
    override val state: StateFlow<AppUpdateUiState> = MutableStateFlow(AppUpdateUiState(supported = false)).asStateFlow()
    override fun checkForUpdate() = Unit
    override fun startUpdate() = Unit
}
