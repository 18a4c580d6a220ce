/*
 * Cleans up a placement host on disposal: it closes any current request, then marks no full-screen
 * placement as open.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MobileAdPlacementHostDisposable(private val requestState: MutableState<PlacementRequest?>) : DisposableEffectResult {
    override fun dispose() {
        requestState.value?.close()
        MobileAdPlacements.fullscreenOpen = false
    }
}
