/*
 * Bridges splash ad callbacks to a placement request, tracing each show and close; showing passes
 * the ad's mediation manager to shown, while clicks do nothing.
 */
package com.obrivex.android.ui

import com.bytedance.sdk.openadsdk.CSJSplashAd

internal class LoadSplashAdListener(
    private val request: PlacementRequest,
    private val ad: CSJSplashAd
) : CSJSplashAd.SplashAdListener {
    override fun onSplashAdShow(value: CSJSplashAd?) {
        request.traceSplash("show")
        request.shown(ad.mediationManager)
    }
    override fun onSplashAdClick(value: CSJSplashAd?) {}
    override fun onSplashAdClose(value: CSJSplashAd?, type: Int) {
        request.traceSplash("sdk_close", type)
        request.close()
    }
}
