/*
 * Connects a web game running in a WebView to native ads through a web-message listener, answering
 * capability queries and driving at most one show attempt at a time. A show request is checked
 * against host state, authorized by a policy provider or a gateway POST, paced, then loaded as an
 * interstitial, a consent-gated rewarded video or a banner laid over the page inside the
 * container. Per-attempt state lives in an Attempt object. end records the outcome and hands off
 * to the placement or to finish, and finish tears down views and dialogs and posts the terminal
 * "closed" event. A 500 ms watchdog, navigation and close end attempts once the host stops being
 * valid.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.obrivex.android.ads.CsjAds
import com.obrivex.android.platform.GameAdPresentation
import com.obrivex.android.platform.MobileAdFormatConfig
import com.obrivex.android.platform.appForegroundState

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * When policyProvider is non-null, its JSON replaces the HTTP authorization call entirely, for
 * capability queries and show requests alike.
 */
internal class RuntimeGameAdBridge(
    private val web: WebView,
    private val container: FrameLayout,
    private val compliance: ComplianceController,
    private val launchUrl: String,
    private val policyProvider: (suspend (format: String, placement: String) -> JSONObject)? = null
) {
    /**
     * Mutable state of one show request, keyed by the page-supplied id and bound to the reply
     * proxy that receives its events; rect is the page-reported banner area and is replaced on
     * every resize message.
     */
    private class Attempt(
        val id: String,
        val format: String,
        val reply: JavaScriptReplyProxy,
        var rect: JSONObject?
    ) {
        /**
         * Set only by finish; end and finish both return early once it is true, so the terminal
         * "closed" event is posted at most once per attempt.
         */
        var finished = false
        /**
         * Defaults to "closed"; finish rewrites a closed attempt that was never shown to
         * "no_fill".
         */
        var status = "closed"
        var reason: String? = null
        var requestId: String? = null
        var shown = false
        var placement: PlacementRequest? = null
        var frame: FrameLayout? = null
        var consent: AlertDialog? = null
        var job: kotlinx.coroutines.Job? = null
        /**
         * Time of the last page geometry report, starting at construction; the watchdog cancels a
         * banner whose rect is older than 2 s.
         */
        var lastGeometry = android.os.SystemClock.elapsedRealtime()
    }

    /**
     * Captured once at construction; valid() requires the current session id to still equal it, so
     * a new play session makes every later message and attempt invalid.
     */
    private val lease = compliance.play.value.sessionId
    private val appId = compliance.play.value.listingId
    private val origin = Uri.parse(launchUrl).let { "${it.scheme}://${it.encodedAuthority}" }
    /**
     * Main.immediate keeps every coroutine, and so all mutable fields here, on the main thread;
     * SupervisorJob stops one failed child from cancelling the watchdog or other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val activity: Activity? = web.context.activity()
    private var attempt: Attempt? = null
    /**
     * Bumped by navigation; capability coroutines compare a captured copy so answers meant for a
     * departed page are dropped.
     */
    private var generation = 0
    private var disposed = false
    /**
     * Starting at -10_000 ensures the first capabilities query passes the one-second rate check,
     * since elapsedRealtime is never negative.
     */
    private var lastCapability = -10_000L
    private var capabilityPending = false

    init {
        // Messages with null data, or that runtimeAdMessage rejects, are dropped without any
        // reply.
        WebViewCompat.addWebMessageListener(
            web,
            "WovoonNativeAds",
            setOf(origin)
        ) { _, message, source, historyProtection, reply ->
            val value = message.data ?: return@addWebMessageListener
            val data = runtimeAdMessage(value, historyProtection, source.toString(), origin)
                ?: return@addWebMessageListener
            val id = data.optString("id")
            // While the host is invalid, every action, whatever it is, gets an immediate "closed"
            // event carrying unavailable / HOST_UNAVAILABLE.
            if (!valid()) {
                respond(
                    reply,
                    id,
                    "closed",
                    JSONObject()
                        .put("status", "unavailable")
                        .put("reason", "HOST_UNAVAILABLE")
                )
                return@addWebMessageListener
            }
            // Unrecognized actions are ignored.
            when (data.optString("action")) {
                "capabilities" -> capabilities(id, reply)
                "show" -> show(id, data, reply)
                "resize" -> {
                    // Resize only affects the running banner with the same id. Refreshing
                    // lastGeometry keeps the watchdog from cancelling it, and a rect that no
                    // longer fits cancels it right away.
                    attempt?.takeIf { it.id == id && it.format == "banner" }?.let { current ->
                        current.rect = data.optJSONObject("rect")
                        current.lastGeometry = android.os.SystemClock.elapsedRealtime()
                        if (!position(current)) end(current, "cancelled", "CONTAINER_NOT_VISIBLE")
                    }
                }
                "destroy" -> attempt?.takeIf { it.id == id }?.let { end(it, "cancelled") }
            }
        }
        // Watchdog: every 500 ms it ends the current attempt with HOST_INACTIVE when the host is
        // invalid, or when a banner's geometry is stale or no longer fits. For example, a banner
        // whose last resize was 2.5 s ago is cancelled on the next tick.
        scope.launch {
            while (isActive) {
                delay(500)
                val current = attempt ?: continue
                if (!valid() || (
                        current.format == "banner" &&
                            (android.os.SystemClock.elapsedRealtime() - current.lastGeometry > 2_000 || !position(current))
                        )
                ) {
                    end(current, "cancelled", "HOST_INACTIVE")
                }
            }
        }
    }

    /**
     * Every condition must hold at once. A null web.url counts as same-origin, because the let
     * yields null and null != false is true.
     */
    private fun valid(): Boolean = !disposed && activity != null && !activity.isFinishing && !activity.isDestroyed &&
        compliance.play.value.sessionId == lease && lease != null &&
        compliance.canRender(launchUrl) && appForegroundState().value &&
        CsjAds.enabled(web.context) &&
        web.url?.let { isSameRuntimeOrigin(it, launchUrl) } != false

    /**
     * Runs on the IO dispatcher. A non-2xx response, a missing body, invalid JSON, success=false
     * or a missing "data" object all throw, and callers turn that into POLICY_UNAVAILABLE.
     */
    private suspend fun authorize(format: String, placement: String, requestId: String? = null): JSONObject = withContext(Dispatchers.IO) {
        policyProvider?.invoke(format, placement) ?: run {
            val body = JSONObject()
                .put("appId", appId)
                .put("sessionId", lease)
                .put("surface", "ANDROID")
                .put("format", format)
                .put("placement", placement)
                .put("clientId", requestId)
                .put("zeroRewardInterval", true)
            // The base URL comes from a system property when set; trailing slashes are trimmed
            // before the path is appended, so "host/" and "host" give the same URL.
            val request = Request.Builder()
                .url((System.getProperty("obrivex.gateway") ?: "https://www.game-host.example").trimEnd('/') + "/api/public/ads/runtime/authorize")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            // A blocking call, acceptable only because this runs on IO; use closes the response on
            // every path.
            http.newCall(request).execute().use {
                if (!it.isSuccessful) error("Check failed.")
                val text = it.body?.string() ?: error("No policy")
                val json = JSONObject(text)
                if (!json.optBoolean("success")) error("Check failed.")
                json.getJSONObject("data")
            }
        }
    }

    /**
     * Allows one query in flight and at most one per second, e.g. a query 600 ms after the
     * previous one gets RATE_LIMITED. The timestamp is recorded before the request, so a failed
     * query still counts.
     */
    private fun capabilities(id: String, reply: JavaScriptReplyProxy) {
        val now = android.os.SystemClock.elapsedRealtime()
        if (capabilityPending || now - lastCapability < 1_000) {
            respond(reply, id, "closed", JSONObject().put("status", "unavailable").put("reason", "RATE_LIMITED"))
            return
        }
        lastCapability = now
        capabilityPending = true
        val expected = generation
        scope.launch {
            try {
                val authorization = authorize("capabilities", "")
                if (valid() && expected == generation) {
                    // The authorization JSON goes back to the page as is, with rewardProtocol
                    // added.
                    respond(reply, id, "closed", authorization.put("rewardProtocol", 1))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (valid() && expected == generation) {
                    respond(
                        reply,
                        id,
                        "closed",
                        JSONObject().put("status", "unavailable").put("reason", "POLICY_UNAVAILABLE")
                    )
                }
            } finally {
                // Cleared in finally, so a cancelled or failed query never blocks later ones.
                capabilityPending = false
            }
        }
    }

    /**
     * Requests with an unknown format or a bad placement are dropped without a reply. A placement
     * must start with a letter and run to at most 64 characters of letters, digits, '_', '.' and
     * '-', so "level_2.end" passes and "2nd" does not.
     */
    private fun show(id: String, data: JSONObject, reply: JavaScriptReplyProxy) {
        val format = data.optString("format")
        val placement = data.optString("placement")
        if (format !in setOf("banner", "interstitial", "rewarded") ||
            !Regex("[a-zA-Z][a-zA-Z0-9_.-]{0,63}").matches(placement)
        ) return
        // Only one attempt may exist at a time, and none while a fullscreen ad is open. A busy
        // reply leaves the running attempt untouched.
        if (attempt != null || MobileAdPlacements.fullscreenOpen) {
            respond(reply, id, "closed", JSONObject().put("status", "busy")); return
        }
        val current = Attempt(id, format, reply, data.optJSONObject("rect"))
        // Stored before the coroutine starts, so a second show during authorization is answered
        // busy.
        attempt = current
        // A banner whose area is not visible fails before any network call; with no placement yet,
        // end goes straight to finish.
        if (format == "banner" && !position(current)) {
            end(current, "unavailable", "CONTAINER_NOT_VISIBLE"); return
        }
        current.job = scope.launch {
            try {
                val auth = authorize(format, placement, id)
                // Authorization can outlive the attempt, so the coroutine stops here, with no
                // further reply, if the attempt was replaced or finished or the host became
                // invalid.
                if (!current(current)) return@launch
                // Only status "ready" with provider "GROMORE" proceeds; a missing reason defaults
                // to NO_AUTHORIZED_SOURCE.
                if (auth.optString("status") != "ready" || auth.optString("provider") != "GROMORE") {
                    end(current, "unavailable", auth.optString("reason", "NO_AUTHORIZED_SOURCE")); return@launch
                }
                val configJson = auth.getJSONObject("config")
                // The get* accessors throw on missing keys, and the outer catch turns that into
                // POLICY_UNAVAILABLE.
                val config = MobileAdFormatConfig(
                    configJson.getBoolean("enabled"),
                    configJson.getString("aggregateSlot"),
                    configJson.getInt("minIntervalSeconds"),
                    configJson.getInt("dailyLimit"),
                    configJson.getInt("minPlaySeconds"),
                    configJson.getInt("loadTimeoutMillis")
                ).validated()
                // Pacing is keyed by the upper-cased format, e.g. "REWARDED"; a refused
                // reservation ends the attempt as frequency_capped.
                if (!MobileAdPlacements.pacing.reserve(format.uppercase(Locale.ROOT), config)) {
                    end(current, "frequency_capped"); return@launch
                }
                current.requestId = auth.optString("requestId")
                // Set before loading, so position() fails for banners and other show requests get
                // busy until finish clears it.
                if (format != "banner") MobileAdPlacements.fullscreenOpen = true
                // The lambdas tie the placement to this attempt. One checks it is still current,
                // one finishes it, one starts the presentation and posts "presenting", one marks
                // it shown and posts "shown", and the load-failure one records no_fill /
                // LOAD_FAILED for the final event.
                val request = PlacementRequest(
                    format.uppercase(Locale.ROOT), config, activity!!,
                    { current(current) },
                    { finish(current) },
                    { GameAdPresentation.begin(web); respond(reply, id, "presenting", null) },
                    {
                        current.shown = true
                        respond(reply, id, "shown", result(current, "shown"))
                    },
                    { code -> current.status = "no_fill"; current.reason = "LOAD_FAILED" },
                    current.requestId
                )
                current.placement = request
                // An SDK that is not ready, or an attempt that went stale while waiting, ends as
                // SDK_UNAVAILABLE, closing the placement just stored.
                if (!CsjAds.awaitReady(web.context) || !current(current)) {
                    end(current, "unavailable", "SDK_UNAVAILABLE"); return@launch
                }
                when (format) {
                    "interstitial" -> loadInterstitial(request)
                    "rewarded" -> confirmReward(current, request, auth.getJSONObject("reward"))
                    "banner" -> loadBanner(current, request)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                end(current, "unavailable", "POLICY_UNAVAILABLE")
            }
        }
    }

    /**
     * Identity comparison, so a newer Attempt with the same id still does not count as current.
     */
    private fun current(value: Attempt) = attempt === value && !value.finished && valid()

    /**
     * Results built here always carry rewarded=false.
     */
    private fun result(value: Attempt, status: String = value.status) =
        JSONObject().put("status", status).put("reason", value.reason).put("requestId", value.requestId).put("rewarded", false)

    /**
     * Nothing is posted after close(), and postMessage failures are swallowed so a dead page
     * cannot break teardown.
     */
    private fun respond(reply: JavaScriptReplyProxy, id: String, event: String, result: JSONObject?) {
        if (disposed) return
        runCatching {
            reply.postMessage(
                JSONObject()
                    .put("channel", CHANNEL)
                    .put("id", id)
                    .put("event", event)
                    .put("result", result)
                    .toString()
            )
        }
    }

    /**
     * The first call wins and records status and reason. With no placement, finish runs directly;
     * otherwise the placement is closed and finishing is left to it, since it holds a callback
     * that calls finish.
     */
    private fun end(value: Attempt, status: String, reason: String? = null) {
        if (value.finished) return
        value.status = status
        value.reason = reason
        value.placement?.close() ?: finish(value)
    }

    /**
     * finished is set first so that any re-entrant end or finish triggered by cancelling the job,
     * removing views or dismissing the dialog returns at once.
     */
    private fun finish(value: Attempt) {
        if (value.finished) return
        value.finished = true
        value.job?.cancel()
        value.frame?.let(container::removeView)
        value.frame = null
        // The listener is cleared before dismissing so closing the dialog here starts no further
        // handling.
        value.consent?.setOnDismissListener(null)
        value.consent?.dismiss()
        value.consent = null
        // Fullscreen state is released for non-banner attempts that got a placement, mirroring
        // where show sets it.
        if (value.format != "banner" && value.placement != null) {
            GameAdPresentation.end(web)
            MobileAdPlacements.fullscreenOpen = false
        }
        if (attempt === value) attempt = null
        // A closed attempt that was never shown is reported as no_fill, e.g. an interstitial
        // closed before its show callback.
        val status = if (!value.shown && value.status == "closed") "no_fill" else value.status
        respond(value.reply, value.id, "closed", result(value, status))
    }

    /**
     * Checks that the banner rect lies inside the visible window and, once a frame exists, moves
     * the frame onto it. For example, with the WebView at screen (0,200) and bounds left 10, top
     * 50, 320x50, it tests (10,250)-(330,300) against the visible display frame.
     */
    private fun position(value: Attempt): Boolean {
        if (MobileAdPlacements.fullscreenOpen || !web.isShown) return false
        val bounds = runtimeAdBounds(value.rect, web.width, web.height) ?: return false
        val width = bounds.width
        val height = bounds.height
        val activityVisible = Rect()
        web.getWindowVisibleDisplayFrame(activityVisible)
        val location = IntArray(2)
        web.getLocationOnScreen(location)
        val x = location[0] + bounds.left
        val y = location[1] + bounds.top
        if (!activityVisible.contains(x, y, x + width, y + height)) return false
        // Before a frame exists, only visibility is checked.
        val frame = value.frame ?: return true
        val left = bounds.left; val top = bounds.top
        val currentParams = frame.layoutParams as? FrameLayout.LayoutParams
        // Layout params are replaced only when they change, avoiding a relayout on every watchdog
        // tick.
        if (currentParams == null ||
            currentParams.width != width ||
            currentParams.height != height ||
            currentParams.leftMargin != left ||
            currentParams.topMargin != top
        ) {
            frame.layoutParams = FrameLayout.LayoutParams(width, height).apply {
                leftMargin = left
                topMargin = top
            }
        }
        // Fails when the measured ad is larger than the rect, e.g. an ad measured at 880 px in a
        // 600 px-wide rect.
        val child = frame.getChildAt(0) ?: return true
        return child.measuredWidth <= width && child.measuredHeight <= height
    }

    /**
     * A rewarded ad loads only after the user accepts the consent dialog. A missing reward binding
     * or a stale attempt ends it as REWARD_NOT_CONFIGURED, and declining or cancelling ends it as
     * cancelled.
     */
    private fun confirmReward(value: Attempt, request: PlacementRequest, reward: JSONObject) {
        val binding = runtimeRewardBinding(reward, value.requestId)
        if (binding == null || !current(value)) {
            end(value, "unavailable", "REWARD_NOT_CONFIGURED")
            return
        }
        val dialog = AlertDialog.Builder(activity!!)
            .setTitle("观看广告获得奖励")
            .setMessage("观看广告可获得 ${binding.amount} ${binding.name}。奖励由服务器校验后到账。")
            .setPositiveButton("观看") { _, _ ->
                value.consent = null
                if (current(value)) loadRewarded(value, request, binding) else end(value, "cancelled")
            }
            .setNegativeButton("取消") { _, _ -> end(value, "cancelled") }
            .create()
        value.consent = dialog
        dialog.setOnCancelListener { end(value, "cancelled") }
        // The placement is told to wait for consent before the dialog appears.
        request.waitForConsent()
        // If the dialog cannot be shown, the attempt ends as error / HOST_UNAVAILABLE.
        runCatching { dialog.show() }.onFailure { end(value, "error", "HOST_UNAVAILABLE") }
    }

    private fun loadRewarded(value: Attempt, request: PlacementRequest, binding: RuntimeRewardBinding) {
        // If the placement refuses to start loading, the attempt ends as cancelled.
        if (!request.beginLoading()) {
            end(value, "cancelled")
            return
        }
        // A single ad is requested under the policy's aggregate slot, with the binding's user id,
        // reward name, amount and custom data attached.
        val slot = AdSlot.Builder()
            .setCodeId(request.config.aggregateSlot)
            .setAdCount(1)
            .setUserID(binding.userId)
            // portrait
            .setOrientation(1)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMuted(false)
                    .setVolume(1f)
                    .setBidNotify(true)
                    .setRewardName(binding.name)
                    .setRewardAmount(binding.amount)
                    .setExtraObject("gromoreExtra", binding.customData)
                    .build()
            ).build()
        // The owner destroys the ad's mediation manager when closed, and the placement's cleanup
        // closes the owner; a false result from loaded or cached means the callback is ignored.
        val ownership = RewardedAdCallbackOwner<TTRewardVideoAd> { ad -> ad.mediationManager?.destroy() }
        request.cleanup = { ownership.close() }
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(
            slot,
            object : TTAdNative.RewardVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    request.fail(code)
                }

                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                    // A load alone does not show anything; showing waits for the cached callback.
                    ad ?: return
                    if (!ownership.loaded(ad)) return
                    if (request.valid()) request.loaded(ad.mediationManager) else request.close()
                }

                override fun onRewardVideoCached() = Unit

                // Showing happens here. A null ad, a stale request or a mediation manager that is
                // not ready fails with -1002.
                override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                    if (ad == null) {
                        request.fail(-1002)
                        return
                    }
                    if (!ownership.cached(ad)) return
                    if (!request.valid() || ad.mediationManager?.isReady != true) {
                        request.fail(-1002)
                        return
                    }
                    // Only show, close, completion and video error are forwarded to the placement;
                    // click, skip and reward callbacks do nothing here.
                    ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                        override fun onAdShow() {
                            if (current(value)) request.shown(ad.mediationManager)
                        }

                        override fun onAdVideoBarClick() = Unit
                        override fun onAdClose() = request.close()
                        override fun onVideoComplete() = request.completed()
                        override fun onVideoError() = request.fail(-1003)
                        override fun onRewardVerify(
                            rewardVerify: Boolean,
                            rewardAmount: Int,
                            rewardName: String?,
                            errorCode: Int,
                            errorMsg: String?
                        ) = Unit

                        override fun onRewardArrived(
                            rewardVerify: Boolean,
                            rewardType: Int,
                            extraInfo: Bundle?
                        ) = Unit

                        override fun onSkippedVideo() = Unit
                    })
                    // "presenting" is signalled before the SDK show call, and a throw from that
                    // call fails with -1004.
                    request.presenting()
                    runCatching { ad.showRewardVideoAd(activity) }
                        .onFailure { request.fail(-1004) }
                }
            }
        )
    }

    private fun loadBanner(value: Attempt, request: PlacementRequest) {
        // If the placement refuses to start loading, the attempt ends as cancelled.
        if (!request.beginLoading()) {
            end(value, "cancelled")
            return
        }
        // Requests a 320x50 express banner.
        TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(
            request.slot(320f, 50f), object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, message: String?) {
                    request.fail(code)
                }

                override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                    // Only the first ad is kept and any extras are destroyed. A missing, stale or
                    // not-ready ad ends the attempt as no_fill.
                    val ad = ads?.firstOrNull()
                    ads?.drop(1)?.forEach { it.destroy() }
                    if (ad == null || !current(value) || ad.mediationManager?.isReady != true) {
                        ad?.destroy()
                        end(value, "no_fill")
                        return
                    }
                    // The frame is stored before layout checks so position() can size it, and
                    // cleanup removes it and destroys the ad.
                    val frame = FrameLayout(web.context)
                    value.frame = frame
                    request.cleanup = {
                        container.removeView(frame)
                        ad.destroy()
                    }
                    request.loaded(ad.mediationManager)
                    ad.setDislikeCallback(activity, object : TTAdDislike.DislikeInteractionCallback {
                        override fun onSelected(which: Int, value: String?, enforce: Boolean) =
                            request.close()

                        override fun onCancel() = Unit
                        override fun onShow() = Unit
                    })
                    ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                        override fun onAdShow(view: android.view.View?, type: Int) {
                            if (current(value)) request.shown(ad.mediationManager)
                        }

                        override fun onAdClicked(view: android.view.View?, type: Int) = Unit
                        override fun onRenderFail(view: android.view.View?, message: String?, code: Int) =
                            request.fail(code)

                        override fun onRenderSuccess(view: android.view.View?, width: Float, height: Float) = Unit
                    })
                    val view = ad.expressAdView
                    // With a frame now set, this call also applies the rect to the frame's layout
                    // params; with no child yet it only checks visibility.
                    if (view == null || !position(value)) {
                        end(value, "no_fill")
                        return
                    }
                    (view.parent as? ViewGroup)?.removeView(view)
                    // 320 dp in pixels, e.g. 880 at density 2.75. Height comes from the view's own
                    // params when positive, otherwise wrap-content.
                    val width = (320 * web.resources.displayMetrics.density).toInt()
                    val height = view.layoutParams?.height?.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT
                    frame.addView(view, FrameLayout.LayoutParams(width, height, android.view.Gravity.CENTER))
                    // Measured by hand so position() can compare the ad's size with the rect
                    // before the frame is attached; an unknown height is measured unconstrained.
                    view.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(
                            height.takeIf { it > 0 } ?: 0,
                            if (height > 0) View.MeasureSpec.EXACTLY else View.MeasureSpec.UNSPECIFIED
                        )
                    )
                    if (!position(value)) {
                        end(value, "unavailable", "CONTAINER_TOO_SMALL")
                        return
                    }
                    // Later layout changes that make the ad outgrow the rect cancel the attempt.
                    view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        if (current(value) && !position(value)) end(value, "cancelled", "CONTAINER_TOO_SMALL")
                    }
                    // Attached last, so every failure path above leaves the container untouched.
                    container.addView(frame)
                }
            }
        )
    }

    /**
     * The generation bump discards pending capability replies, and the current attempt ends with
     * NAVIGATION.
     */
    fun navigation() {
        generation += 1
        attempt?.let { end(it, "cancelled", "NAVIGATION") }
    }

    /**
     * Idempotent. navigation runs before disposed is set so the ended attempt's "closed" event
     * still posts, since respond stops once disposed. Cancelling the scope then stops the watchdog
     * and pending authorizations.
     */
    fun close() {
        if (disposed) return
        navigation()
        disposed = true
        scope.cancel()
        WebViewCompat.removeWebMessageListener(web, "WovoonNativeAds")
    }

    companion object {
        private const val CHANNEL = "wovoon:ads:v1"
        /**
         * Shared client with 3 s connect, 4 s read and 5 s total timeouts; redirects are not
         * followed, so a 3xx counts as a failed authorization.
         */
        private val http = OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS).callTimeout(5, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
        /**
         * The init block registers a web-message listener, which requires this WebView feature.
         */
        fun supported(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    }
}
