/*
 * Clears the work navigation, then reports fullscreen off, when the owning DisposableEffect leaves
 * composition.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

private class HomeStoreScreenDisposeResult(
    private val workNavigation: HomeWorkNavigationController,
    private val onFullscreenChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        workNavigation.clear()
        onFullscreenChanged(false)
    }
}
