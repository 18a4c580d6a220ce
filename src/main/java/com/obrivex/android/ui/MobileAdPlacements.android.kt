/*
 * Shows ads in Compose on Android: an inline banner on a work detail screen, and a host that runs
 * a cold-start splash and exit-triggered interstitials through TTAdSdk. Each attempt is a
 * PlacementRequest that carries a kind, a format config and the activity. It is checked with
 * valid(), started with beginLoading(), and ended by close() or fail(). State shared on
 * MobileAdPlacements (fullscreenOpen, coldStartClaimed, exitOpportunity, pacing) keeps one
 * full-screen ad at a time and limits how often requests are made. SDK calls need an Activity and
 * wait for CsjAds.awaitReady first.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.obrivex.android.ads.CsjAds
import com.obrivex.android.platform.MobileAdFormatConfig
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.runtime.provideAppRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Follows baseContext through the ContextWrapper chain until it reaches an Activity; it returns
 * null at the first context that is neither, such as an application context, and callers then show
 * no ad.
 */
private fun adActivity(context: Context): Activity? {
    var value = context
    while (true) {
        when (value) {
            is Activity -> return value
            is ContextWrapper -> value = value.baseContext
            else -> return null
        }
    }
}

/**
 * Loads a 320x50 express banner below a dismiss header only while the slot is visible, the app is
 * in the foreground, the slot fits on screen and no full-screen ad is open. Most state is keyed on
 * workId, so opening another work resets fit, container and dismissal. When the banner config
 * changes, the hidden flag resets as well.
 */
@Composable
fun WorkDetailBanner(workId: String, visible: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val activity = adActivity(context) ?: return
    val appForeground by appForegroundState().collectAsState()
    val banner = FeedAds.policy.config.formats.banner
    if (!banner.enabled || !CsjAds.enabled(context)) return
    var slotFits by remember(workId) { mutableStateOf(false) }
    var container by remember(workId) { mutableStateOf<FrameLayout?>(null) }
    var hidden by remember(workId, banner) { mutableStateOf(false) }
    var userDismissed by remember(workId) { mutableStateOf(false) }
    val shouldRequest = visible && appForeground && slotFits && !MobileAdPlacements.fullscreenOpen
    // rememberUpdatedState lets the request's allowed lambda read the newest value, so a running
    // request sees a later dismissal or loss of visibility.
    val requestAllowed by rememberUpdatedState(shouldRequest && !userDismissed)
    val density = LocalDensity.current.density
    if (hidden || userDismissed) return
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AdDismissHeader({ userDismissed = true }, Modifier.padding(horizontal = 12.dp))
        AndroidView(
            factory = { FrameLayout(it).also { created -> container = created } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                val visibleFrame = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
                // The slot must be at least 320x49 dp, converted to pixels: at density 3.0 that is
                // 960x147 px. It must also sit vertically inside the window's visible frame, so a
                // slot that is partly scrolled away or covered does not count.
                val widthPx = 320 * density
                val heightPx = 49 * density
                slotFits = bounds.width >= widthPx && bounds.height >= heightPx &&
                    bounds.top >= visibleFrame.top && bounds.bottom <= visibleFrame.bottom
            },
            onRelease = { container = null },
        )
    }
    // Any key change cancels this effect, and the finally block then closes the request, which
    // tears down a loaded banner when the screen or the conditions change.
    LaunchedEffect(workId, banner, shouldRequest, container) {
        val view = container ?: return@LaunchedEffect
        if (!shouldRequest) return@LaunchedEffect
        // If pacing refuses, the slot is hidden for this work instead of being retried.
        if (!MobileAdPlacements.pacing.reserve("BANNER", banner)) { hidden = true; return@LaunchedEffect }
        val request = PlacementRequest("BANNER", banner, activity, { requestAllowed }, { hidden = true })
        try {
            // Stops if the SDK is not ready, if the request became invalid while waiting, or if
            // beginLoading returns false.
            if (!CsjAds.awaitReady(context) || !request.valid() || !request.beginLoading()) return@LaunchedEffect
            TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(request.slot(320f, 50f), WorkDetailBannerNativeExpressAdListener(request, activity, view, density))
            // Keeps the coroutine suspended while the listener drives the banner, so the request
            // is closed only by cancellation.
            awaitCancellation()
        } finally { request.close() }
    }
}

/**
 * Hosts full-screen ads and holds at most one current PlacementRequest. Ads are allowed only in
 * the foreground, with no work playing, with consent accepted when logged in, and with no
 * verification requested. The splash is shown inside a full-screen dialog. Interstitials are shown
 * by the SDK from the request's activity.
 */
@Composable
@Suppress("DEPRECATION")
fun MobileAdPlacementHost(vm: AppViewModel) {
    val context = LocalContext.current
    val activity = adActivity(context) ?: return
    val appForeground by appForegroundState().collectAsState()
    val workState by vm.workPlayer.state.collectAsState()
    val legalConsent by vm.legalConsent.collectAsState()
    val loggedIn by vm.loggedIn.collectAsState()
    val compliance by vm.compliance.state.collectAsState()
    val policy = FeedAds.policy
    val formats = policy.config.formats
    val gateAllowed = appForeground && workState == null && (!loggedIn || legalConsent.accepted) && !compliance.verificationRequested
    val allowed by rememberUpdatedState(gateAllowed)
    // Kept as a MutableState object so that the disposable and the dialog content can read or
    // clear it directly.
    val requestState = remember { mutableStateOf<PlacementRequest?>(null) }
    var currentRequest by requestState
    val splashState = remember { mutableStateOf<FrameLayout?>(null) }
    val splashContainer by splashState
    val scope = rememberCoroutineScope()

    // Runs once, waits at most 2 s for warm-up, and then goes on even if warm-up timed out. The
    // process-wide coldStartClaimed flag limits the splash to one attempt even if the host is
    // composed again.
    LaunchedEffect(Unit) {
        withTimeoutOrNull(2_000) { warmUpBlock() }
        if (!MobileAdPlacements.coldStartClaimed) {
            MobileAdPlacements.coldStartClaimed = true
            // The splash config is read from the RECOMMENDATION feed config of GroMoreAdState, not
            // from FeedAds.policy.
            val config = GroMoreAdState.feedConfig("RECOMMENDATION").formats.splash
            startPlacement(context, activity, scope, { allowed }, { currentRequest }, { currentRequest = it }, "SPLASH", config)
        }
    }

    val opportunity = MobileAdPlacements.exitOpportunity
    // The token present at first composition counts as already consumed. Only a later change
    // starts an interstitial, and only after 250 ms.
    var consumedOpportunity by remember { mutableStateOf(opportunity) }
    LaunchedEffect(opportunity) {
        if (opportunity != consumedOpportunity) {
            consumedOpportunity = opportunity
            delay(250)
            startPlacement(context, activity, scope, { allowed }, { currentRequest }, { currentRequest = it }, "INTERSTITIAL", FeedAds.policy.config.formats.interstitial)
        }
    }
    LaunchedEffect(allowed, appForeground, workState, formats, currentRequest) {
        val request = currentRequest ?: return@LaunchedEffect
        val config = if (request.kind == "SPLASH") formats.splash else formats.interstitial
        // Closes an idle request when the gate closes or its format config changed. A request that
        // is already showing or presenting is left to finish.
        if (!request.showing && !request.presenting && (!allowed || config != request.config)) request.close()
    }

    DisposableEffect(Unit) { MobileAdPlacementHostDisposable(requestState) }
    currentRequest?.takeIf { it.kind == "SPLASH" }?.let { request ->
        Dialog(
            onDismissRequest = { request.close() },
            properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false),
        ) {
            MobileAdPlacementHostContent(request, splashState)
        }
    }

    // The splash loads only once the dialog content has supplied a container. post defers the size
    // check until after layout, when width and height are measured.
    LaunchedEffect(currentRequest, splashContainer) {
        val container = splashContainer ?: return@LaunchedEffect
        val request = currentRequest ?: return@LaunchedEffect
        if (request.kind != "SPLASH") return@LaunchedEffect
        if (!CsjAds.awaitReady(context) || !request.valid()) { request.close(); return@LaunchedEffect }
        container.post {
            if (request.valid() && container.width > 0 && splashCreativeFits(container.height, activity.resources.displayMetrics.heightPixels)) {
                loadSplash(request, container)
            } else {
                request.close()
            }
        }
    }
}

/**
 * Warm-up before the cold-start splash: the server's ads config, read once per process, configures
 * GroMoreAdState (and through it the feed ad policy); then waits until it is loaded.
 */
private suspend fun warmUpBlock() {
    // Configures only if the config has not been loaded yet. runCatching swallows a failing API
    // call, and the function then still waits in awaitAdLoaded, bounded by the caller's timeout.
    if (!GroMoreAdState.loaded) runCatching { GroMoreAdState.configure(provideAppRuntime().api.gromoreAdConfig()) }
    awaitAdLoaded()
}

/**
 * Starts a full-screen placement only if the gate allows it, CSJ ads are enabled, no request is
 * current, no full-screen ad is open, and pacing grants a slot.
 */
private fun startPlacement(
    context: Context,
    activity: Activity,
    scope: CoroutineScope,
    allowed: () -> Boolean,
    current: () -> PlacementRequest?,
    setCurrent: (PlacementRequest?) -> Unit,
    kind: String,
    config: MobileAdFormatConfig,
) {
    if (!allowed() || !CsjAds.enabled(context) || current() != null || MobileAdPlacements.fullscreenOpen) return
    if (!MobileAdPlacements.pacing.reserve(kind, config)) return
    // Set before loading so that banners and other placements stop requesting at once.
    MobileAdPlacements.fullscreenOpen = true
    lateinit var request: PlacementRequest
    // lateinit lets the close callback refer to its own request. The callback clears the current
    // request and fullscreenOpen only while this request is still current, so a late close cannot
    // clear a newer request.
    request = PlacementRequest(kind, config, activity, allowed, { if (current() === request) { setCurrent(null); MobileAdPlacements.fullscreenOpen = false } })
    setCurrent(request)
    // A splash is loaded later by the host effect once its container exists; an interstitial
    // starts loading here, in the host's scope.
    if (kind == "INTERSTITIAL") scope.launch {
        if (CsjAds.awaitReady(context) && request.valid()) loadInterstitial(request) else request.close()
    }
}

private fun loadSplash(request: PlacementRequest, container: FrameLayout) {
    if (!request.beginLoading()) return
    val displayMetrics = container.resources.displayMetrics
    val density = displayMetrics.density
    runCatching {
        TTAdSdk.getAdManager().createAdNative(request.activity).loadSplashAd(
            request.slot(container.width / density, container.height / density),
            object : TTAdNative.CSJSplashAdListener {
                override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                    request.traceSplash("load_success")
                    // If the request became invalid during loading, the ad is destroyed without
                    // being shown.
                    if (!request.valid()) { ad?.mediationManager?.destroy(); return }
                    request.cleanup = { ad?.mediationManager?.destroy(); container.removeAllViews() }
                    request.loaded(ad?.mediationManager)
                }
                // -1002 and -1003 are used as codes when the SDK passes no error. -1004 below
                // marks an exception thrown while submitting or showing.
                override fun onSplashLoadFail(error: CSJAdError?) { request.traceSplash("load_failed", error?.code ?: -1002); request.fail(error?.code ?: -1002) }
                override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) { request.traceSplash("render_failed", error?.code ?: -1003); CsjAds.logLoaded("SPLASH", ad?.mediationManager); ad?.mediationManager?.destroy(); request.fail(error?.code ?: -1003) }
                override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                    request.traceSplash("render_success")
                    if (ad == null || !request.valid()) { ad?.mediationManager?.destroy(); request.close(); return }
                    // Replaces the cleanup set at load with one that also removes the views the
                    // splash added to the container.
                    request.cleanup = { ad.mediationManager?.destroy(); container.removeAllViews() }
                    ad.setSplashAdListener(LoadSplashAdListener(request, ad))
                    request.presenting()
                    ad.showSplashView(container)
                }
            },
            request.config.loadTimeoutMillis,
        )
        request.traceSplash("submitted")
    }.onFailure { request.fail(-1004) }
}

internal fun loadInterstitial(request: PlacementRequest) {
    if (!request.beginLoading()) return
    // Two cache callbacks exist. The one without arguments is ignored, and this flag stops the
    // other from presenting the ad twice.
    var cachedPresentationStarted = false
    runCatching {
        TTAdSdk.getAdManager().createAdNative(request.activity).loadFullScreenVideoAd(request.slot(), object : TTAdNative.FullScreenVideoAdListener {
            override fun onError(code: Int, message: String?) = request.fail(code)
            override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                if (!request.valid()) { ad?.mediationManager?.destroy(); return }
                request.cleanup = { ad?.mediationManager?.destroy() }
                request.loaded(ad?.mediationManager)
            }
            override fun onFullScreenVideoCached() = Unit
            override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                if (cachedPresentationStarted) return
                // Presents the ad only if its mediation manager reports ready; otherwise the ad is
                // destroyed and the request closed.
                if (ad == null || !request.valid() || ad.mediationManager?.isReady != true) { ad?.mediationManager?.destroy(); request.close(); return }
                cachedPresentationStarted = true
                request.presenting()
                request.cleanup = { ad.mediationManager?.destroy() }
                ad.setFullScreenVideoAdInteractionListener(LoadInterstitialFullScreenVideoAdListener(request, ad))
                runCatching { ad.showFullScreenVideoAd(request.activity) }.onFailure { request.fail(-1004) }
            }
        })
    }.onFailure { request.fail(-1004) }
}
