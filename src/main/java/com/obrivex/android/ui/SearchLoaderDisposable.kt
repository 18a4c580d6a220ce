/*
 * Compose disposable-effect result that closes its SearchContentController when the effect is
 * disposed or restarted.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

class SearchLoaderDisposable(
    private val controller: SearchContentController<*>
) : DisposableEffectResult {
    override fun dispose() {
        controller.close()
    }
}
