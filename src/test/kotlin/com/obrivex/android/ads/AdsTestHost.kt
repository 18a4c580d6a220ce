package com.obrivex.android.ads

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import com.bytedance.sdk.openadsdk.StandInAdNetwork
import com.obrivex.android.StartupPrivacyConsent
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.GroMoreAdConfig
import com.obrivex.android.platform.MobileAdFormatConfig
import com.obrivex.android.platform.setAndroidAppInteractive
import com.obrivex.android.platform.uiKeyValueStore
import com.obrivex.android.runtime.AndroidAppHolder
import com.obrivex.android.ui.AndroidDiscoveryAdSession
import com.obrivex.android.ui.FeedAds
import com.obrivex.android.ui.GroMoreAdState
import com.obrivex.android.ui.MobileAdPlacementPacing
import com.obrivex.android.ui.MobileAdPlacements
import com.obrivex.android.ui.rememberDiscoveryAdSession
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import stubs.server.ads

/** The app's side of an ads test: the stand-in server, an activity, and the device facts ads need. */
internal class AdsTestHost {
    val server = com.obrivex.android.TestServer.server
    val context: Context = ApplicationProvider.getApplicationContext()

    init {
        AndroidAppHolder.appContext = context
        StandInAdNetwork.requests.clear()
        StandInAdNetwork.errorCode = 0
        // Feed ad history of earlier tests (the ui store outlives one test).
        for (placement in listOf("DISCOVERY", "MORE")) {
            uiKeyValueStore().remove("gromore_${placement}_feed_ads_shown_v1")
            uiKeyValueStore().remove("gromore_${placement}_recommend_ad_config_v1")
        }
        // On a device the GroMore plugin ships its native library in the APK; the test host has none.
        val lazy = CsjAds::class.java.getDeclaredField("nativeRuntimeAvailable\$delegate").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, true)
        // Each test starts as a new process would: no feed request made yet.
        val cooldown = CsjAds::class.java.getDeclaredField("feedRequests").apply { isAccessible = true }.get(null)
        cooldown.javaClass.getDeclaredField("lastRequestAt").apply { isAccessible = true }.set(cooldown, null)
        // Nor has it claimed its cold-start splash, opened a fullscreen ad or paced a placement.
        MobileAdPlacements.coldStartClaimed = false
        MobileAdPlacements.fullscreenOpen = false
        for (kind in listOf("SPLASH", "INTERSTITIAL", "BANNER")) uiKeyValueStore().remove("mobile_format_$kind")
        fun pacing(name: String) = MobileAdPlacementPacing::class.java.getDeclaredField(name).apply { isAccessible = true }.get(MobileAdPlacements.pacing)
        (pacing("pending") as MutableSet<*>).clear()
        (pacing("attempts") as MutableMap<*, *>).clear()
        setAndroidAppInteractive(true)
        // A gate that an earlier test left on screen is gone in a new process.
        StartupPrivacyConsent.isStartupGateActive = false
        rearmComposeDispatcher()
    }

    /**
     * Compose's main dispatcher lives as long as the process and remembers that it posted its
     * dispatch; Robolectric clears the main looper between tests and drops that post, so the
     * dispatcher would wait for it forever. Posts it again, as the dropped message would have run.
     */
    private fun rearmComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        val callback = field("dispatchCallback").get(dispatcher)
        if (field("scheduledTrampolineDispatch").getBoolean(dispatcher)) (field("handler").get(dispatcher) as Handler).post(callback as Runnable)
        if (field("scheduledFrameDispatch").getBoolean(dispatcher)) dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    }

    /** Stores the receipt of the published policies, as the startup gate does once they are accepted. */
    fun acceptPolicies() {
        val receipt = listOf("PRIVACY", "TERMS").flatMap { type ->
            val document = server.legal.documents.getValue(type)
            listOf(type, document.id, document.version, document.contentHash)
        }.let { listOf(server.baseUrl) + it }.joinToString("\n")
        context.getSharedPreferences("wovoon_startup_privacy", Context.MODE_PRIVATE).edit()
            .putString(StartupPrivacyConsent.RECEIPT_KEY, receipt).commit()
    }

    /** Reads the server's ads config into GroMoreAdState, as the placement host's warm-up does. */
    fun loadAdsConfig() {
        val body = OkHttpClient().newCall(Request.Builder().url("${server.baseUrl}/api/public/ads/gromore/config?platform=ANDROID").build())
            .execute().use { it.body!!.string() }
        GroMoreAdState.configure(GroMoreAdConfig.fromJson(JsonValue.parse(body)["data"]!!))
    }

    /**
     * Turns on the interstitial and banner formats of the feed ad policy, which the placement host
     * and a work's banner read. The server's GroMore config has no placement for them
     * (GroMoreAdState.feedConfig fills only splash and rewarded), so they stand here as the policy's
     * stored config would hold them.
     */
    fun enableInterstitialAndBanner(minPlaySeconds: Int) {
        val config = FeedAds.policy.config
        FeedAds.policy.configure(config.copy(formats = config.formats.copy(
            interstitial = MobileAdFormatConfig(true, "102000006", 0, 10, minPlaySeconds, 3000),
            banner = MobileAdFormatConfig(true, "102000007", 0, 10, 30, 3000),
        )))
    }

    /** An activity holding the discovery ad session of [placement], as the discovery feed remembers it. */
    fun session(placement: String): Pair<ComponentActivity, AndroidDiscoveryAdSession> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var session: AndroidDiscoveryAdSession
        activity.setContent { session = rememberDiscoveryAdSession(placement) as AndroidDiscoveryAdSession }
        idle()
        sessions += session
        return activity to session
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

    /**
     * Runs the main looper, with its clock kept abreast of real time, until [done] holds or [millis]
     * pass: the feed session's waits run on Compose's dispatcher, whose delays follow real time.
     */
    fun until(millis: Long = 5_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (true) {
            idleFor(50)
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(50)
        }
    }

    private val sessions = mutableListOf<AndroidDiscoveryAdSession>()

    fun stop() {
        sessions.forEach { it.close() }
    }

    val ads get() = server.ads
}
