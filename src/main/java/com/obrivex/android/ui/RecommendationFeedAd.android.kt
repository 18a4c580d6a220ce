/*
 * Loads a single recommendation feed ad through the ad SDK and returns a handle for the caller to
 * display, or null when there is no Activity, no slot code, or ads are disabled. A LaunchedEffect
 * keyed on size, density, token and a retry counter reserves the placement with FeedAds.policy and
 * waits for the SDK. It then turns the SDK's callback-driven load and render into one suspension
 * with a 20 second timeout. Success parks the effect until cancellation. Failure destroys the
 * handle, releases the reservation, waits a backoff and bumps the counter to relaunch. SDK
 * callbacks hop to the UI thread and check `completed` and `handle.ad === ad`, so stale callbacks
 * do nothing.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTDrawFeedAd
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.obrivex.android.ads.CsjAds
import com.obrivex.android.ads.MobileAdDiagnostics
import com.obrivex.android.ads.SigmobNativeFeedView
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns the same handle object across recompositions for a given token and slot code; canLoad
 * gates loading, and widthDp and heightDp size both the request and the rendered view.
 */
@Composable
fun rememberRecommendationAd(
    canLoad: Boolean,
    token: String,
    widthDp: Float,
    heightDp: Float,
): RecommendationAdHandle? {
    val appContext = LocalContext.current
    // Resolves the Activity by unwrapping ContextWrappers; the SDK loader, dislike dialog and
    // UI-thread hops all need it.
    val activity = appContext.drawActivity() ?: return null
    val density = LocalDensity.current.density
    val codeId = GroMoreAdState.slot("RECOMMENDATION")
    // A new token or slot code builds a fresh handle, which also reruns the DisposableEffect below
    // and disposes the old one; the lambda calls FeedAds.policy.shown(token).
    val handle = remember(token, codeId) { RecommendationHandle(false) { FeedAds.policy.shown(token) } }
    // The counter is read as a LaunchedEffect key, so incrementing it after a failure restarts
    // loading with otherwise unchanged inputs; it starts at 0 again for each token.
    val request = remember(token) { mutableIntStateOf(0) }
    // Returning here skips both effects, so no load starts and nothing is reserved.
    if (codeId.isBlank() || !CsjAds.enabled(appContext)) return null
    // Disposal runs when the handle is replaced or this composable leaves composition, so the ad
    // and the token's reservation are both freed.
    DisposableEffect(handle) {
        onDispose {
            handle.destroy()
            FeedAds.policy.release(token)
        }
    }
    // Loading is held off while a fullscreen placement is open; when that flips back, the key
    // change relaunches the effect.
    val loadNow = canLoad && !MobileAdPlacements.fullscreenOpen
    val format = "RecommendationFeed"
    val drawFeed = false
    LaunchedEffect(activity, loadNow, token, widthDp, heightDp, density, request.intValue) {
        if (!loadNow) {
            // A paused load drops an ad that has not been shown yet and frees its reservation,
            // while an ad the SDK already reported as shown stays.
            if (!handle.sdkShown) {
                handle.destroy()
                FeedAds.policy.release(token)
            }
            return@LaunchedEffect
        }
        // A handle that is already ready is not reloaded, and a zero or negative size never sends
        // a request.
        if (handle.ready || widthDp <= 0f || heightDp <= 0f) return@LaunchedEffect
        // Set only in the finally block; every callback checks it, so work arriving after this
        // attempt ended is ignored.
        var completed = false
        try {
            // Polls once per second until the policy grants the reservation; cancellation during
            // the delay ends the wait.
            while (!FeedAds.policy.reserve(token, FeedAdPlacement.Recommendation)) delay(1_000)
            // Early returns from here on still pass through finally, which releases the
            // reservation.
            if (!CsjAds.awaitReady(appContext)) return@LaunchedEffect
            CsjAds.awaitFeedRequest()
            ensureActive()
            if (!CsjAds.canRequest(appContext)) return@LaunchedEffect
            // A timeout yields null, which the code below treats the same as false.
            val ready = withTimeoutOrNull(20_000) {
                suspendCancellableCoroutine<Boolean> { continuation ->
                    val impression = MobileAdDiagnostics.opportunity(appContext, "RECOMMENDATION", codeId)
                    // Any cancellation, including the 20 second timeout, records code -1002 on the
                    // diagnostics record.
                    continuation.invokeOnCancellation { impression.failed(-1002) }
                    // Central failure path: it records -1001, destroys the handle and resumes
                    // false, at most once while the continuation is active.
                    fun unavailable(reason: String?) {
                        if (!completed && continuation.isActive) {
                            Log.w("WovoonCsj", "$format unavailable: $reason")
                            impression.failed(-1001)
                            handle.destroy()
                            if (continuation.isActive) continuation.resume(false)
                        }
                    }
                    // Records the SDK error code at once, then defers the failure to the UI thread
                    // where the other callbacks run.
                    fun failed(error: Int, message: String?) {
                        impression.failed(error)
                        activity.runOnUiThread { if (!completed) unavailable("load $error $message") }
                    }
                    fun loaded(regular: List<TTFeedAd>?, vertical: List<TTDrawFeedAd>?) {
                        activity.runOnUiThread {
                            // Takes the first ad of whichever list is present and destroys any
                            // extra ads returned.
                            val ad = (vertical?.firstOrNull() ?: regular?.firstOrNull())
                            (vertical?.drop(1) ?: regular?.drop(1))?.forEach(TTFeedAd::destroy)
                            // A response that arrives after the attempt ended or the continuation
                            // resumed is destroyed at once.
                            if (completed || !continuation.isActive) {
                                ad?.destroy()
                                return@runOnUiThread
                            }
                            if (ad == null) {
                                impression.failed(-1003)
                                return@runOnUiThread unavailable("empty response")
                            }
                            // Stored before the checks below so that later callbacks can compare
                            // handle.ad with this ad.
                            handle.ad = ad
                            CsjAds.logLoaded(format, ad.mediationManager)
                            impression.loaded(ad.mediationManager)
                            ad.setVideoAdListener(object : TTFeedAd.VideoAdListener {
                                override fun onVideoAdStartPlay(ad: TTFeedAd?) = Unit
                                override fun onVideoAdPaused(ad: TTFeedAd?) = Unit
                                override fun onVideoAdContinuePlay(ad: TTFeedAd?) = Unit
                                override fun onProgressUpdate(current: Long, duration: Long) = Unit
                                override fun onVideoAdComplete(ad: TTFeedAd?) = impression.completed()
                                override fun onVideoError(code: Int, extra: Int) = Unit
                                override fun onVideoLoad(ad: TTFeedAd?) = Unit
                            })
                            // A null mediation manager counts as not ready.
                            if (ad.mediationManager?.isReady != true) return@runOnUiThread unavailable("ad is not ready")
                            (ad as? TTDrawFeedAd)?.setCanInterruptVideoPlay(true)
                            ad.setDislikeCallback(activity, object : TTAdDislike.DislikeInteractionCallback {
                                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                                    activity.runOnUiThread {
                                        if (!completed && handle.ad === ad) {
                                            handle.destroy()
                                            FeedAds.policy.release(token)
                                        }
                                    }
                                }
                                override fun onCancel() = Unit
                                override fun onShow() = Unit
                            })
                            // Non-express ads resume as soon as the native view is created,
                            // without waiting for a render callback.
                            if (ad.mediationManager?.isExpress != true) {
                                // Non-express ads are only rendered natively for Sigmob regular feeds.
                                runCatching {
                                    require(!drawFeed) { "Unsupported native source" }
                                    val source = ad.mediationManager?.bestEcpm?.sdkName
                                    require(source.equals("sigmob", true)) { "Unsupported native source" }
                                    handle.view = SigmobNativeFeedView.create(
                                        host = activity,
                                        ad = ad,
                                        widthDp = widthDp,
                                        maxMediaHeightDp = (heightDp * 0.55f).coerceAtLeast(90f),
                                        onShown = {
                                            activity.runOnUiThread {
                                                if (!completed && handle.ad === ad) {
                                                    impression.shown(ad.mediationManager)
                                                    handle.sdkShown = true
                                                    CsjAds.logShown(format, ad.mediationManager)
                                                }
                                            }
                                        },
                                        onDismiss = { if (!completed && handle.ad === ad) { handle.destroy(); FeedAds.policy.release(token) } },
                                    )
                                    // Pauses the ad once its view exists, then completes the load
                                    // as a success.
                                    ad.mediationManager?.onPause()
                                    if (continuation.isActive) continuation.resume(true)
                                }.onFailure { unavailable("native render ${it.javaClass.simpleName}") }
                                return@runOnUiThread
                            }
                            // Express ads complete only in onRenderSuccess, so the 20 second
                            // timeout also covers rendering.
                            ad.setExpressRenderListener(object : MediationExpressRenderListener {
                                override fun onAdShow() {
                                    activity.runOnUiThread {
                                        if (!completed && handle.ad === ad) {
                                            impression.shown(ad.mediationManager)
                                            handle.sdkShown = true
                                            Log.i("WovoonCsj", "$format shown slot=$codeId")
                                            CsjAds.logShown(format, ad.mediationManager)
                                        }
                                    }
                                }
                                override fun onAdClick() = Unit
                                override fun onRenderFail(view: View?, message: String?, code: Int) {
                                    activity.runOnUiThread {
                                        if (!completed && handle.ad === ad) {
                                            impression.failed(code)
                                            unavailable("render $code $message")
                                        }
                                    }
                                }
                                override fun onRenderSuccess(view: View, width: Float, height: Float, child: Boolean) {
                                    activity.runOnUiThread {
                                        // Ignores a render that lands after the attempt ended,
                                        // after the continuation resumed, or after the handle
                                        // moved to another ad.
                                        if (completed || !continuation.isActive || handle.ad !== ad) return@runOnUiThread
                                        val adView = ad.adView ?: return@runOnUiThread unavailable("missing adView")
                                        // Converts the rendered height to pixels, for example 180
                                        // × 2.75 density gives 495; a non-positive height leaves
                                        // it null.
                                        handle.contentHeightPx = if (drawFeed || height <= 0f) null else (height * density).toInt()
                                        handle.view = adView
                                        ad.mediationManager?.onPause()
                                        continuation.resume(true)
                                    }
                                }
                            })
                            // render() reports through the listener above; an exception thrown
                            // synchronously is mapped to unavailable.
                            runCatching { ad.render() }.onFailure { unavailable("render exception ${it.javaClass.simpleName}") }
                        }
                    }
                    // Image size is in pixels, for example 360 dp at density 3 gives 1080; the
                    // express height is 0 here, so only the width is fixed.
                    val slot = AdSlot.Builder()
                        .setCodeId(codeId)
                        .setAdCount(1)
                        .setImageAcceptedSize((widthDp * density).toInt(), (heightDp * density).toInt())
                        .setExpressViewAcceptedSize(widthDp, if (drawFeed) heightDp else 0f)
                        .setMediationAdSlot(MediationAdSlot.Builder()
                            .setMuted(true)
                            .setVolume(0f)
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                        .build()
                    Log.i("WovoonCsj", "$format request slot=$codeId")
                    // The loader is created from the Activity, and its callbacks route into failed
                    // or loaded.
                    val loader = TTAdSdk.getAdManager().createAdNative(activity)
                    if (drawFeed) {
                        loader.loadDrawFeedAd(slot, object : TTAdNative.DrawFeedAdListener {
                            override fun onError(code: Int, message: String?) = failed(code, message)
                            override fun onDrawFeedAdLoad(ads: List<TTDrawFeedAd>?) = loaded(null, ads)
                        })
                    } else {
                        loader.loadFeedAd(slot, object : TTAdNative.FeedAdListener {
                            override fun onError(code: Int, message: String?) = failed(code, message)
                            override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) = loaded(ads, null)
                        })
                    }
                }
            }
            // On success the effect suspends until cancelled, so finally does not tear down an ad
            // on screen; false or a timeout releases with the failure flag and schedules a retry.
            if (ready == true) awaitCancellation() else {
                handle.destroy()
                FeedAds.policy.release(token, true)
                // The backoff is configured in seconds, so 30 becomes 30,000 ms.
                delay(FeedAds.policy.config.failureBackoffSeconds * 1_000L)
                // Changing this effect key relaunches the LaunchedEffect for a fresh attempt.
                request.intValue++
            }
        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic handler below.
            throw exception
        } catch (exception: Exception) {
            Log.w("WovoonCsj", "$format request failed", exception)
            FeedAds.policy.release(token, true)
            delay(FeedAds.policy.config.failureBackoffSeconds * 1_000L)
            request.intValue++
        } finally {
            // If the handle is not ready when the attempt ends, `completed` is set first so that
            // pending UI-thread callbacks ignore it, then the handle and reservation are cleared.
            // A ready handle is left to disposal or to the paused branch.
            if (!handle.ready) {
                completed = true
                handle.destroy()
                FeedAds.policy.release(token)
            }
        }
    }
    return handle
}

/**
 * Recursively unwraps ContextWrapper base contexts until an Activity is found, and returns null
 * for any other context.
 */
private fun Context.drawActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.drawActivity()
    else -> null
}
