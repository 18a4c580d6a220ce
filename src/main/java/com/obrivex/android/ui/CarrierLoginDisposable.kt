/*
 * Cancels the carrier login launcher and then invalidates carrier config requests when its Compose
 * effect is disposed.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

private class CarrierLoginDisposable(
    private val carrierLauncher: CarrierLoginLauncher,
    private val vm: AppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        carrierLauncher.cancel()
        vm.carrierConfigRequests.invalidate()
    }
}
