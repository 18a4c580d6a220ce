/*
 * Undoes a status bar registration on dispose by removing its owner, when a state exists.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

class ProfileStatusBarDisposable(
    private val statusBars: ProfileStatusBarState?,
    private val statusBarOwner: Any
) : DisposableEffectResult {
    override fun dispose() {
        statusBars?.remove(statusBarOwner)
    }
}
