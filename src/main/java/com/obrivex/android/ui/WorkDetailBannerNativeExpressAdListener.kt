/*
 * Handles banner native express ad loads for a placement request. It keeps the first ad, attaches
 * dislike and interaction listeners, and centres the ad's view in the given frame. Load and render
 * errors pass their codes to fail, a dislike choice or an invalid state calls close, and a display
 * calls shown.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

internal class WorkDetailBannerNativeExpressAdListener(
    private val request: PlacementRequest,
    private val activity: Activity,
    private val frame: FrameLayout,
    private val density: Float
) : TTAdNative.NativeExpressAdListener {
    override fun onError(code: Int, message: String?) { request.fail(code) }

    override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
        val first = ads?.firstOrNull()
        // Only the first ad is used; any extra ads are destroyed right away.
        ads?.drop(1)?.forEach { it.destroy() }
        Log.i("WovoonCsj", "BANNER loaded callback valid=${request.valid()} ready=${first?.mediationManager?.isReady} disposed=${request.disposed}")
        // Nothing is wired up unless the ad exists, the request is still valid and the mediation
        // manager reports ready; a null manager counts as not ready.
        if (first == null || !request.valid() || first.mediationManager?.isReady != true) {
            first?.destroy()
            request.close()
            return
        }
        // This is set before loaded, so from then on the request holds a way to clear the frame
        // and destroy this ad.
        request.cleanup = { frame.removeAllViews(); first.destroy() }
        request.loaded(first.mediationManager)
        first.setDislikeCallback(activity, object : TTAdDislike.DislikeInteractionCallback {
            override fun onShow() {}
            override fun onSelected(position: Int, value: String?, enforce: Boolean) { request.close() }
            override fun onCancel() {}
        })
        first.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View?, type: Int) {}
            override fun onAdShow(view: View?, type: Int) { request.shown(first.mediationManager) }
            override fun onRenderFail(view: View?, message: String?, code: Int) { request.fail(code) }
            override fun onRenderSuccess(view: View?, width: Float, height: Float) {}
        })
        val view = first.expressAdView
        if (!request.valid() || view == null) {
            request.close()
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
        frame.removeAllViews()
        // MATCH_PARENT and WRAP_CONTENT are negative, so both fall back to WRAP_CONTENT. The width
        // is 320 dp, for example 880 px at density 2.75.
        val height = view.layoutParams?.height?.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT
        frame.addView(view, FrameLayout.LayoutParams((320 * density).toInt(), height, Gravity.CENTER))
    }
}
