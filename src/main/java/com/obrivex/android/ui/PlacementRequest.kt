/*
 * Drives one ad placement request through initialization, loading, presenting and shown phases,
 * reporting each step to diagnostics and logs. Each phase method returns early when the lifecycle
 * object refuses the transition, and three main-looper timers guard initialization (5 s), loading
 * and presentation (15 s). A failure or close cancels all timers, releases pacing for the kind,
 * runs the cleanup hook and then calls finished.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager
import com.obrivex.android.ads.CsjAds
import com.obrivex.android.ads.MobileAdDiagnostics
import com.obrivex.android.platform.MobileAdFormatConfig

internal class PlacementRequest(
    val kind: String,
    val config: MobileAdFormatConfig,
    val activity: Activity,
    val allowed: () -> Boolean,
    val finished: () -> Unit,
    val onPresenting: () -> Unit = {},
    val onShown: () -> Unit = {},
    val onFailure: (Int) -> Unit = {},
    val rewardRequestId: String? = null
) {
    private val handler = Handler(Looper.getMainLooper())
    private val observation = MobileAdDiagnostics.opportunity(activity, kind, config.aggregateSlot, rewardRequestId)
    private val lifecycle = MobileAdRequestLifecycle()
    // Started from init; fails with -1006 if the request has not moved past initializing within 5
    // seconds.
    private val initializationDeadline = Runnable { if (lifecycle.initializing) fail(-1006) }
    private var loadStartedAt = 0L
    var cleanup: (() -> Unit)? = null
    // Acts only while still loading; splash requests also log a watchdog trace before failing with
    // -1001.
    private val loadTimeout = MobileAdLoadTimeout(handler) {
        if (!lifecycle.loading) return@MobileAdLoadTimeout
        traceSplash("client_watchdog")
        fail(-1001)
    }
    private val presentationDeadline = Runnable {
        if (lifecycle.presenting) fail(-1005)
    }

    init {
        handler.postDelayed(initializationDeadline, 5_000)
    }

    val disposed: Boolean
        get() = lifecycle.disposed

    val showing: Boolean
        get() = lifecycle.showing

    val presenting: Boolean
        get() = lifecycle.presenting

    // Cancels only the initialization deadline, so waiting for consent cannot trip the 5 s
    // timeout; it does nothing once past initializing.
    fun waitForConsent() {
        if (!lifecycle.initializing) return
        handler.removeCallbacks(initializationDeadline)
    }

    // Every condition must hold, including that the ad SDK is enabled for this activity.
    fun valid(): Boolean = !disposed && !activity.isFinishing && !activity.isDestroyed &&
        allowed() && CsjAds.enabled(activity)

    fun beginLoading(): Boolean {
        if (!valid() || !lifecycle.load()) return false
        handler.removeCallbacks(initializationDeadline)
        loadStartedAt = SystemClock.elapsedRealtime()
        loadTimeout.start(config.loadTimeoutMillis, kind == "SPLASH")
        Log.i("WovoonCsj", "$kind loading")
        traceSplash("request", config.loadTimeoutMillis)
        return true
    }

    fun traceSplash(event: String, code: Int? = null) {
        if (kind != "SPLASH") return
        // Clamped at zero; before beginLoading, loadStartedAt is 0, so elapsed equals time since
        // boot.
        val elapsed = (SystemClock.elapsedRealtime() - loadStartedAt).coerceAtLeast(0)
        // Appends " code=N" only when a code is given, e.g. the request trace carries the load
        // timeout.
        val error = code?.let { " code=$it" }.orEmpty()
        Log.i("WovoonCsj", "SPLASH callback=$event elapsedMs=$elapsed closed=$disposed$error")
    }

    fun loaded(manager: MediationBaseManager?) {
        observation.loaded(manager)
        CsjAds.logLoaded(kind, manager)
    }

    fun presenting() {
        // Presenting stops the load watchdog and starts the 15 s deadline that shown must beat.
        if (!lifecycle.present()) return
        loadTimeout.cancel()
        handler.postDelayed(presentationDeadline, 15_000)
        Log.i("WovoonCsj", "$kind presenting")
        onPresenting()
    }

    fun shown(manager: MediationBaseManager?) {
        if (!lifecycle.shown()) return
        loadTimeout.cancel()
        handler.removeCallbacks(presentationDeadline)
        // Records the show for pacing; non-banner shows are also reported to the feed policy.
        MobileAdPlacements.pacing.shown(kind)
        if (kind != "BANNER") FeedAds.policy.externalShown()
        observation.shown(manager)
        CsjAds.logShown(kind, manager)
        onShown()
    }

    fun completed() {
        observation.completed()
    }

    fun fail(code: Int) {
        // Ignored after disposal; onFailure runs before close, so the caller sees the failure
        // while the request is still open.
        if (disposed) return
        Log.w("WovoonCsj", "$kind failed code=$code")
        observation.failed(code)
        onFailure(code)
        close()
    }

    fun close() {
        // Runs only on the first accepted close, so finished is called at most once.
        if (!lifecycle.close()) return
        handler.removeCallbacks(initializationDeadline)
        loadTimeout.cancel()
        handler.removeCallbacks(presentationDeadline)
        Log.i("WovoonCsj", "$kind closed")
        MobileAdPlacements.pacing.release(kind)
        // A throwing cleanup is swallowed so finished still runs, and clearing it stops a second
        // invocation.
        runCatching { cleanup?.invoke() }
        cleanup = null
        finished()
    }

    // Width and height are in dp; image size is scaled to pixels, e.g. 320 dp at density 3.0 gives
    // 960, while banners pass express height 0.
    fun slot(width: Float = 0f, height: Float = 0f): AdSlot {
        val slot = AdSlot.Builder()
            .setCodeId(config.aggregateSlot)
            .setAdCount(1)
            .setOrientation(1)
            .setImageAcceptedSize(
                (width * activity.resources.displayMetrics.density).toInt(),
                (height * activity.resources.displayMetrics.density).toInt()
            )
            .setExpressViewAcceptedSize(width, if (kind == "BANNER") 0f else height)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMuted(true)
                    .setVolume(0f)
                    .setBidNotify(true)
                    .apply { if (kind == "BANNER") setAllowShowCloseBtn(true) }
                    .build()
            )
            .build()
        return slot
    }
}
