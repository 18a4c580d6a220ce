package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

// Clears the registered back handler when the effect leaves composition.
class RegisterBackDisposable(private val registerBack: ((() -> Unit)?) -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        registerBack(null)
    }
}
