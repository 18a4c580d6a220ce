/*
 * Hosts an already built native ad view inside Compose, showing it only while the caller allows
 * display and no fullscreen placement is open. Content moves the stored view into a
 * TapOnlyAdLayout. In draw format that layout fills its frame; otherwise it sits in a centered
 * ScrollView. The view is detached again when the AndroidView is released. Each visibility change
 * resumes or pauses the ad's mediation manager, and onExposure runs once the slot is showing and
 * sdkShown is true. destroy clears every field and releases the ad, after which ready is false and
 * Content draws nothing.
 */
package com.obrivex.android.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.obrivex.android.ads.TapOnlyAdLayout

internal class RecommendationHandle(
    private val drawFormat: Boolean,
    val onExposure: () -> Unit
) : RecommendationAdHandle {
    /**
     * Snapshot state, so changing it restarts the exposure effect in Content.
     */
    var sdkShown by mutableStateOf(false)

    override val ready get() = view != null
    var view: View? by mutableStateOf(null)
    var ad: TTFeedAd? = null
    var displaying = false
    var contentHeightPx: Int? = null

    @Composable
    override fun Content(canDisplay: Boolean, modifier: Modifier) {
        val show = canDisplay && !MobileAdPlacements.fullscreenOpen
        // With no view the function returns before any effect is registered, so no resume, pause
        // or exposure happens.
        val current = view ?: return
        // Keyed on both values, so onExposure runs again each time a change leaves both true.
        LaunchedEffect(show, sdkShown) { if (show && sdkShown) onExposure() }
        // On any change of show or view, onDispose pauses the ad first, then the new effect
        // resumes or pauses it again.
        DisposableEffect(show, current) {
            displaying = show
            if (show) ad?.mediationManager?.onResume() else ad?.mediationManager?.onPause()
            onDispose {
                displaying = false
                ad?.mediationManager?.onPause()
            }
        }
        if (show) {
            key(current) {
                // A view can have only one parent, so the factory detaches it from any earlier
                // host, and onRelease detaches it again.
                AndroidView(factory = {
                        FrameLayout(it).also { frame ->
                            displaying = show
                            (current.parent as? ViewGroup)?.removeView(current)
                            val ad = TapOnlyAdLayout(it).apply {
                                // For example, with draw format off and contentHeightPx null, the
                                // view uses WRAP_CONTENT.
                                val height = if (drawFormat) ViewGroup.LayoutParams.MATCH_PARENT else contentHeightPx ?: ViewGroup.LayoutParams.WRAP_CONTENT
                                addView(current, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
                            }
                            if (drawFormat) {
                                frame.addView(ad, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                            } else {
                                val scroll = ScrollView(it).apply {
                                    isFillViewport = false; isNestedScrollingEnabled = true
                                    addView(ad, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            contentHeightPx ?: ViewGroup.LayoutParams.WRAP_CONTENT))
                                }
                                frame.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                            }
                        }
                    }, onRelease = {
                        (current.parent as? ViewGroup)?.removeView(current)
                        it.removeAllViews()
                    }, modifier = modifier)
            }
        }
    }

    fun destroy() {
        displaying = false; sdkShown = false
        (view?.parent as? ViewGroup)?.removeView(view)
        view = null; contentHeightPx = null
        // The field is cleared before pausing and destroying, and each call is wrapped separately
        // so a failure in pause still lets destroy run.
        val old = ad; ad = null
        runCatching { old?.mediationManager?.onPause() }
        runCatching { old?.destroy() }
    }
}
