/*
 * Disposal cleanup: closes the work player, consumes any pending home-work open target by its
 * requestId, then clears listing detail.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

class WorkPlayerDisposable(val appVm: AppViewModel) : DisposableEffectResult {
    override fun dispose() {
        appVm.workPlayer.close()
        val target = appVm.homeWorkOpenTarget.value
        if (target != null) {
            appVm.consumeHomeWorkOpenTarget(target.requestId)
        }
        appVm.clearListingDetail()
    }
}
