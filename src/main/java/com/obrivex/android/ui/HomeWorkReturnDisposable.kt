/*
 * A disposable effect result that clears the work-return controller when the effect leaves
 * composition.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

private class HomeWorkReturnDisposable(
    private val homeWorkReturn: HomeWorkReturnController
) : DisposableEffectResult {
    override fun dispose() {
        homeWorkReturn.clear()
    }
}
