/*
 * Effect cleanup that passes false to the pending callback when disposed.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

public class PendingDisposeResult(public val pending: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        pending(false)
    }
}
