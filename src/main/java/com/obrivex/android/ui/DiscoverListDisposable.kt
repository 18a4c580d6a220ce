/*
 * Effect cleanup that marks this query inactive on the controller when the effect leaves
 * composition.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

private class DiscoverListDisposable(
    private val controller: DiscoveryFeedController,
    private val query: DiscoveryQuery,
) : DisposableEffectResult {
    override fun dispose() {
        controller.setActive(query, false)
    }
}
