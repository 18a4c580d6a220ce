/*
 * Manages native feed ads for a discovery list, one retained entry per string token, whose flags
 * (displayed, loading, permit, shown, dismissed) are driven by show, hide and dismiss. show starts
 * at most one coroutine per entry. That coroutine polls the policy for a slot every second, waits
 * on the CsjAds gates, then runs load under a 20-second timeout and retries after failures while
 * the entry stays displayed. load sends one feed request through TTAdSdk, builds either an express
 * view or a Sigmob native view, and resumes its caller with whether a view was attached. Teardown
 * paths bump a per-entry generation counter, so callbacks from older requests drop their ad
 * instead of attaching it.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.obrivex.android.ads.CsjAds
import com.obrivex.android.ads.MobileAdDiagnostics
import com.obrivex.android.ads.SigmobNativeFeedView
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Entries are created through the container and never removed here. A token keeps its state across
 * scrolls until dismiss, hide or the container's cleanup tears it down.
 */
internal class AndroidDiscoveryAdSession(
    private val activity: Activity?,
    private val scope: CoroutineScope,
    policyProvider: () -> FeedAdPolicy = { FeedAds.policy },
    private val placement: String = "DISCOVERY",
) : DiscoveryAdSession {
    // The provider is invoked lazily, on the first call that reads policy, rather than when the
    // session is constructed.
    private val policy by lazy(policyProvider)

    // The cleanup handed to the container mirrors dismiss without setting dismissed. Bumping the
    // generation makes a load still in flight discard its ad when its callback arrives.
    private val entries = RetainedDiscoveryAds<RetainedDiscoveryAd> { entry ->
        entry.generation += 1
        entry.job?.cancel()
        policy.release(entry.token)
        entry.destroy()
    }

    fun entry(token: String): RetainedDiscoveryAd = entries.getOrCreate(token) { RetainedDiscoveryAd(token) }
    // A placement is kept while its entry is loading, holds a view or was dismissed. An unknown
    // token yields null, and comparing null to true gives false.
    override fun retainPlacement(token: String): Boolean =
        entries[token]?.let { it.loading || it.view != null || it.dismissed } == true

    fun close() = entries.close()

    fun dismiss(entry: RetainedDiscoveryAd) {
        // The dismissed flag makes repeat calls no-ops, and show returns early for dismissed
        // entries, so a dismissed token is never reloaded.
        if (entry.dismissed) return
        entry.dismissed = true
        entry.generation += 1
        entry.job?.cancel()
        entry.job = null
        entry.loading = false
        entry.displayed = false
        entry.permit = false
        policy.release(entry.token)
        entry.destroy()
    }

    fun hide(entry: RetainedDiscoveryAd) {
        // Captured before clearing, so the offscreen-loading log below only fires when a displayed
        // entry scrolls away mid-load.
        val wasDisplayed = entry.displayed
        entry.displayed = false
        entry.permit = false
        entry.pause()
        // While a fullscreen ad is open, an entry whose ad has not been shown is abandoned
        // entirely. Its job is cancelled, pending callbacks are invalidated and its slot is
        // released.
        if (MobileAdPlacements.fullscreenOpen && !entry.shown) {
            entry.generation += 1
            entry.job?.cancel()
            entry.job = null
            entry.loading = false
            policy.release(entry.token)
            entry.destroy()
            return
        }
        // A finished entry gives back its slot at once. A loading entry keeps its job running so
        // the ad can finish and be cached, and the job releases the slot itself when it sees
        // displayed is false.
        if (!entry.loading) {
            policy.release(entry.token)
            entry.job?.cancel()
            entry.job = null
        } else if (wasDisplayed) {
            Log.i("WovoonCsj", "Feed loading retained offscreen placement=$placement")
        }
    }

    fun show(entry: RetainedDiscoveryAd, width: Float, density: Float) {
        // Width must be positive. A call with 0f, for example before layout, returns without
        // marking the entry displayed.
        if (entry.dismissed || activity == null || width <= 0f || !policy.config.discovery.enabled) return
        entry.displayed = true
        // A view that has already been shown is restored by granting permit again, without a new
        // request.
        if (entry.view != null && entry.shown) {
            entry.permit = true
            Log.i("WovoonCsj", "Feed restored token=${entry.token}")
            return
        }
        if (entry.job?.isActive == true) return
        entry.job = scope.launch(start = CoroutineStart.LAZY) {
            // This Job is captured so that the finally block only resets state when the entry
            // still points at this coroutine and not at a newer one.
            val self = coroutineContext.job
            try {
                while (entry.displayed && !entry.dismissed) {
                    // Wait until the policy grants a slot for this token.
                    while (!policy.reserve(entry.token, FeedAdPlacement.Discovery)) {
                        // Polls once a second, so a token waiting for a slot keeps retrying until
                        // cancelled by hide or dismiss.
                        delay(1_000L)
                    }
                    // A view already attached, such as one cached after an earlier scroll, needs
                    // no new request. Permit simply follows the current displayed flag.
                    if (entry.view != null) {
                        entry.permit = entry.displayed
                        return@launch
                    }
                    if (!CsjAds.awaitReady(activity)) return@launch
                    CsjAds.awaitFeedRequest()
                    ensureActive()
                    // These are checked again after the suspending waits, because the entry may
                    // have scrolled away or the config changed while waiting.
                    if (!entry.displayed || !CsjAds.canRequest(activity) || !policy.config.discovery.enabled) return@launch
                    entry.loading = true
                    entry.permit = true
                    // On timeout withTimeoutOrNull yields null, and null == true counts as a
                    // failure. The cancelled suspension then reports code -1002 through
                    // invokeOnCancellation.
                    val loaded = withTimeoutOrNull(20_000L) {
                        load(entry, width, density)
                    } == true
                    entry.loading = false
                    if (loaded) {
                        entry.permit = entry.displayed
                        // Loaded while offscreen: the view stays cached on the entry, but its slot
                        // goes back to the policy until show runs again.
                        if (!entry.displayed) {
                            policy.release(entry.token)
                            Log.i("WovoonCsj", "Feed cached after scroll placement=$placement")
                        }
                        break
                    }
                    // On failure the generation is bumped so late callbacks from this request are
                    // ignored. The slot is released as failed, and the loop retries after one
                    // second if the entry is still displayed.
                    entry.generation += 1
                    entry.destroy()
                    entry.permit = false
                    policy.release(entry.token, failed = true)
                    delay(1_000L)
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancellation from hide, dismiss or the scope ends the coroutine
                // and is not counted as a failed request.
                throw cancellation
            } catch (error: Exception) {
                // Any other exception ends the loop without retrying, after destroying the entry
                // and releasing its slot as failed.
                entry.destroy()
                entry.permit = false
                policy.release(entry.token, failed = true)
                Log.w("WovoonCsj", "Feed session request failed", error)
            } finally {
                if (entry.job === self) {
                    entry.loading = false
                    entry.job = null
                    // The slot is kept only when a permitted view holds it. Every other exit,
                    // including a gate returning early, gives it back.
                    if (!entry.permit || entry.view == null) {
                        policy.release(entry.token)
                    }
                }
            }
        }.also { it.start() }
    }

    // Resolves to true only when a view has been attached to the entry. Failures, stale callbacks
    // and the timeout all lead to false or to cancellation.
    private suspend fun load(entry: RetainedDiscoveryAd, width: Float, density: Float): Boolean {
        val activity = activity ?: error("Required value was null.")
        // The pre-incremented value identifies this request, and any later bump by dismiss, hide
        // or a retry turns its callbacks stale.
        val generation = ++entry.generation
        val opportunity = MobileAdDiagnostics.opportunity(
            activity,
            placement,
            GroMoreAdState.slot(placement),
        )
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { opportunity.failed(-1002) }
            // Resumes only while the continuation is active, so later callbacks such as a render
            // failure after success cannot resume it twice.
            fun complete(result: Boolean) {
                if (!result) opportunity.failed(-1001)
                if (continuation.isActive) continuation.resume(result)
            }
            // Sizes follow width in dp. For example, width 360 at density 3 requests a 1080 x 607
            // px image (1080 * 9 / 16 = 607.5, truncated) and an express width of 360 with height
            // 0.
            val request = AdSlot.Builder()
                .setCodeId(GroMoreAdState.slot(placement))
                .setAdCount(1)
                .setImageAcceptedSize((width * density).toInt(), (width * density * 9f / 16f).toInt())
                .setExpressViewAcceptedSize(width, 0f)
                .setMediationAdSlot(
                    MediationAdSlot.Builder()
                        .setMuted(true)
                        .setVolume(0f)
                        .setExtraObject("show_adn_load_error_detail", true)
                        .build(),
                )
                .build()
            Log.i("WovoonCsj", "Feed request slot=${GroMoreAdState.slot(placement)} token=${entry.token}")
            // SDK callbacks hop to the UI thread before touching entry state, so all mutation of
            // the entry happens on the main thread.
            TTAdSdk.getAdManager().createAdNative(activity).loadFeedAd(request, object : TTAdNative.FeedAdListener {
                override fun onError(code: Int, message: String?) {
                    opportunity.failed(code)
                    activity.runOnUiThread { complete(false) }
                    Log.w("WovoonCsj", "Feed load failed code=$code message=$message")
                }

                override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                    activity.runOnUiThread {
                        val ad = ads?.firstOrNull()
                        // Only one ad is requested. Any extra ads are destroyed so they do not
                        // leak.
                        ads?.drop(1)?.forEach { it.destroy() }
                        // A stale result, meaning the request timed out, was superseded or was
                        // dismissed, is destroyed instead of being attached.
                        if (!continuation.isActive || entry.generation != generation || entry.dismissed) {
                            ad?.destroy()
                            return@runOnUiThread
                        }
                        if (ad == null) {
                            opportunity.failed(-1003)
                            complete(false)
                            return@runOnUiThread
                        }
                        // Stored before rendering, so every later callback can check entry.ad ===
                        // ad to confirm it belongs to the current ad.
                        entry.ad = ad
                        CsjAds.logLoaded("Feed", ad.mediationManager)
                        opportunity.loaded(ad.mediationManager)
                        ad.setVideoAdListener(object : TTFeedAd.VideoAdListener {
                            override fun onVideoLoad(ad: TTFeedAd?) {}
                            override fun onVideoError(code: Int, extra: Int) {}
                            override fun onVideoAdStartPlay(ad: TTFeedAd?) {}
                            override fun onVideoAdPaused(ad: TTFeedAd?) {}
                            override fun onVideoAdContinuePlay(ad: TTFeedAd?) {}
                            override fun onProgressUpdate(current: Long, duration: Long) {}
                            override fun onVideoAdComplete(ad: TTFeedAd?) {
                                opportunity.completed()
                            }
                        })
                        try {
                            ad.setDislikeCallback(activity, object : TTAdDislike.DislikeInteractionCallback {
                                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                                    activity.runOnUiThread {
                                        if (entry.ad === ad) {
                                            dismiss(entry)
                                            Log.i("WovoonCsj", "Feed dismissed token=${entry.token}")
                                        }
                                    }
                                }

                                override fun onCancel() {}
                                override fun onShow() {}
                            })
                            // Express ads render through the SDK and complete in onRenderSuccess.
                            // Sigmob sources get a locally built view. Any other source throws
                            // into the catch below and counts as a failure.
                            if (ad.mediationManager?.isExpress == true) {
                                ad.setExpressRenderListener(object : MediationExpressRenderListener {
                                    override fun onAdShow() {
                                        activity.runOnUiThread {
                                            opportunity.shown(ad.mediationManager)
                                            // The opportunity always records the impression, but
                                            // the policy only counts it when this ad is still
                                            // current, displayed, permitted and not dismissed.
                                            if (entry.ad === ad && entry.displayed && entry.permit && !entry.dismissed) {
                                                policy.shown(entry.token)
                                                entry.shown = true
                                                Log.i("WovoonCsj", "Feed shown token=${entry.token}")
                                                CsjAds.logShown("Feed", ad.mediationManager)
                                            }
                                        }
                                    }

                                    override fun onAdClick() {}
                                    override fun onRenderFail(view: View?, message: String?, code: Int) {
                                        opportunity.failed(code)
                                        activity.runOnUiThread {
                                            if (entry.ad === ad) {
                                                complete(false)
                                            }
                                        }
                                        Log.w("WovoonCsj", "Feed render failed code=$code message=$message")
                                    }

                                    override fun onRenderSuccess(
                                        view: View?,
                                        width: Float,
                                        height: Float,
                                        fromCache: Boolean,
                                    ) = activity.runOnUiThread {
                                        // Ignored when load has already returned, for example
                                        // after the 20-second timeout, or when another ad has
                                        // replaced this one.
                                        if (!continuation.isActive || entry.ad !== ad || entry.dismissed) return@runOnUiThread
                                        val adView = ad.adView
                                        if (adView == null) {
                                            complete(false)
                                            return@runOnUiThread
                                        }
                                        (adView.parent as? ViewGroup)?.removeView(adView)
                                        // A non-positive reported height falls back to 1 dp. With
                                        // a height of 250, occupiedHeight becomes 250 + 96 = 346
                                        // dp.
                                        entry.height = height.takeIf { available -> available > 0f }?.dp ?: 1.dp
                                        entry.occupiedHeight = entry.height + 96.dp
                                        entry.view = adView
                                        // Media is paused once the view is ready, because the
                                        // entry may not be on screen yet.
                                        ad.mediationManager?.onPause()
                                        Log.i("WovoonCsj", "Feed rendered token=${entry.token} width=$width height=$height")
                                        // The creative is inspected after three seconds, and only
                                        // if this ad is still the entry's current ad.
                                        adView.postDelayed({
                                            if (entry.ad === ad) inspectCreativeImages(adView)
                                        }, 3_000)
                                        complete(true)
                                    }
                                })
                                ad.render()
                            } else if (ad.mediationManager?.bestEcpm?.sdkName.equals("sigmob", ignoreCase = true)) {
                                val adView = SigmobNativeFeedView.create(
                                    host = activity,
                                    ad = ad,
                                    widthDp = width,
                                    onShown = {
                                        activity.runOnUiThread {
                                            opportunity.shown(ad.mediationManager)
                                            if (entry.ad === ad && entry.displayed && entry.permit && !entry.dismissed) {
                                                policy.shown(entry.token)
                                                entry.shown = true
                                                CsjAds.logShown("Feed", ad.mediationManager)
                                            }
                                        }
                                    },
                                    onDismiss = { if (entry.ad === ad) dismiss(entry) },
                                )
                                // Measured at an exact pixel width with unbounded height, then
                                // converted back to dp. For example, 360 dp * 3 gives 1080 px, and
                                // a measured 900 px becomes 300 dp.
                                val pixels = width * density
                                adView.measure(
                                    View.MeasureSpec.makeMeasureSpec(pixels.toInt(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                )
                                entry.height = Dp(adView.measuredHeight / density)
                                entry.occupiedHeight = entry.height + 96.dp
                                entry.view = adView
                                ad.mediationManager?.onPause()
                                complete(true)
                            } else {
                                throw IllegalArgumentException("Unsupported native source")
                            }
                        } catch (error: Throwable) {
                            opportunity.failed(-1001)
                            Log.w("WovoonCsj", "Feed render unavailable", error)
                            complete(false)
                        }
                    }
                }
            })
        }
    }
}
