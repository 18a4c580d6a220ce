/*
 * Forwards full-screen video events to a placement request: showing passes the ad's mediation
 * manager to shown, closing calls close, and other events are ignored.
 */
package com.obrivex.android.ui

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd

internal class LoadInterstitialFullScreenVideoAdListener(
    private val request: PlacementRequest,
    private val ad: TTFullScreenVideoAd
) : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    override fun onAdShow() { request.shown(ad.mediationManager) }
    override fun onAdVideoBarClick() {}
    override fun onAdClose() { request.close() }
    override fun onVideoComplete() {}
    override fun onSkippedVideo() {}
}
