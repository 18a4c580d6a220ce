/*
 * Holds one feed ad per token with Compose-observed view and size state; pause detaches the view,
 * and destroy also resets sizes to 1dp and releases the ad.
 */
package com.obrivex.android.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.bytedance.sdk.openadsdk.TTFeedAd
import kotlinx.coroutines.Job

class RetainedDiscoveryAd(val token: String) {
    var ad: TTFeedAd? = null
    var view by mutableStateOf<View?>(null)
    var height by mutableStateOf(1.dp)
    var occupiedHeight by mutableStateOf(1.dp)
    var loading = false
    var shown = false
    var displayed = false
    var dismissed by mutableStateOf(false)
    var permit by mutableStateOf(false)
    var generation = 0
    var job: Job? = null

    /** 暂停广告，并把视图从父容器中移除。 */
    fun pause() {
        // Exceptions thrown by the ad's pause call are swallowed.
        runCatching { ad?.mediationManager?.onPause() }
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    fun destroy() {
        pause()
        view = null
        height = 1.dp
        occupiedHeight = 1.dp
        // The field is cleared before destroy runs, so it stays null even if destroy throws.
        val previous = ad
        ad = null
        runCatching { previous?.destroy() }
    }
}
