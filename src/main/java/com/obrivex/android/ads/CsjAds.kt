/*
 * Gates, starts and logs the GroMore mediation ad runtime. enabled and canRequest combine privacy
 * consent, a one-time native library check, the remote ad config and app foreground state.
 * awaitReady gives the coordinator a start step that applies network privacy settings, initializes
 * TTAdSdk once per process, then starts it and reports the outcome through complete. Feed loads
 * wait on a shared cooldown, and logLoaded and logShown write auction metadata, turning any read
 * error into one warning line.
 */
package com.obrivex.android.ads

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdLoadInfo
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager
import com.obrivex.android.StartupPrivacyConsent
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.ui.GroMoreAdState

import dalvik.system.BaseDexClassLoader

import java.util.concurrent.CancellationException

internal object CsjAds {
    const val TAG = "WovoonCsj"
    /**
     * elapsedRealtime is monotonic, so the coordinator's clock is unaffected by wall-clock
     * changes.
     */
    private val startup = AdStartupCoordinator { SystemClock.elapsedRealtime() }
    /**
     * Shared by every feed placement; awaitFeedRequest suspends on it with a 20 000 ms interval.
     */
    private val feedRequests = AdRequestCooldown(
        now = { SystemClock.elapsedRealtime() },
        intervalMs = 20_000,
    )
    /**
     * Set only after TTAdSdk.init returns true, so a rejected or throwing init leaves it false and
     * the next start step retries init.
     */
    private var configured = false
    /**
     * Holds the app id used at init; because init is not repeated, enabled turns false when the
     * config later names another id. Example: init with id A, config switches to B, A != B, so
     * enabled returns false.
     */
    private var configuredAppId: String? = null

    // The plugin's native library must resolve for this process ABI before the SDK can be used.
    private val nativeRuntimeAvailable by lazy {
        // Lazy, so the lookup and its warning happen once per process; if the class loader is not
        // a BaseDexClassLoader the resolver yields null and ads stay off.
        csjNativeRuntimeAvailable {
            (CsjAds::class.java.classLoader as? BaseDexClassLoader)?.findLibrary(it)
        }.also { available ->
            if (!available) {
                Log.w(TAG, "Ads unavailable: plugin native library absent for this process ABI")
            }
        }
    }

    fun enabled(context: Context): Boolean {
        return StartupPrivacyConsent.isAccepted(context) &&
            nativeRuntimeAvailable &&
            GroMoreAdState.config.enabled &&
            (configuredAppId == null || configuredAppId == GroMoreAdState.config.appId)
    }

    /**
     * appForegroundState().value is read at call time, so a backgrounded app cannot request even
     * when enabled.
     */
    fun canRequest(context: Context): Boolean = enabled(context) && appForegroundState().value

    /**
     * The coordinator gets canRequest as the gate; start reports success or failure only through
     * complete, and whatever startup.awaitReady returns is the result here.
     */
    suspend fun awaitReady(context: Context): Boolean = startup.awaitReady(
        allowed = { canRequest(context) },
        start = { complete ->
            try {
                // Privacy setup and init run until one init succeeds, while TTAdSdk.start below
                // runs on every start step.
                if (!configured) {
                    // Applied before init so the settings are in place when mediated SDKs start;
                    // Meishu throws if consent was withdrawn, which the catch turns into
                    // complete(false).
                    MediationNetworkPrivacy.configure()
                    MeishuAdsPrivacy.configure(context.applicationContext)
                    val adConfig = TTAdConfig.Builder()
                        .appId(GroMoreAdState.config.appId)
                        .appName("wovoon")
                        .useMediation(true)
                        .supportMultiProcess(false)
                        .debug(false)
                        .data("[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]")
                        .setMediationConfig(
                            MediationConfig.Builder()
                                .setHttps(true)
                                .setLocalExtra(mapOf("GM_CLOSE_SHAKE" to true))
                                .build(),
                        )
                        .customController(object : TTCustomController() {
                            // Every device-data query is denied and identifier getters return
                            // empty strings.
                            override fun isCanUseLocation(): Boolean = false
                            override fun getAndroidId(): String = ""
                            override fun isCanUseAndroidId(): Boolean = false
                            override fun getDevOaid(): String = ""
                            override fun isCanUseWifiState(): Boolean = false
                            override fun isCanUseWriteExternal(): Boolean = false
                            override fun isCanUsePermissionRecordAudio(): Boolean = false
                            override fun isCanUsePhoneState(): Boolean = false
                            override fun isCanUseMessage(): Boolean = false
                            override fun alist(): Boolean = false
                            override fun userPrivacyConfig(): MutableMap<String, Any> =
                                mutableMapOf("motion_info" to "0", "installUninstallListen" to "0")
                            override fun getMediationPrivacyConfig() =
                                object : MediationPrivacyConfig() {
                                    override fun isProgrammaticRecommend() = false
                                    override fun isLimitPersonalAds() = true
                                    override fun isCanUseOaid() = false
                                }
                        })
                        .build()
                    // check turns a false return into IllegalStateException, caught below, so
                    // configured stays false.
                    check(TTAdSdk.init(context.applicationContext, adConfig)) { "CSJ SDK configuration rejected" }
                    configuredAppId = GroMoreAdState.config.appId
                    configured = true
                }
                TTAdSdk.start(object : TTAdSdk.Callback {
                    override fun success() {
                        complete(true)
                        Log.i(TAG, "GroMore ready app=YOUR_APP_ID bundled=csj,baidu,gdt,ks,sigmob,meishu")
                    }

                    override fun fail(code: Int, message: String?) {
                        complete(false)
                        Log.w(TAG, "SDK init failed code=$code message=$message")
                    }
                })
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Throwable) {
                complete(false)
                Log.w(TAG, "SDK init unavailable", exception)
            }
        },
    )

    suspend fun awaitFeedRequest() {
        feedRequests.awaitPermit()
    }

    fun logLoaded(placement: String, manager: MediationBaseManager?) {
        try {
            // A null manager gives an empty list, so nothing is logged for it.
            val loads = manager?.adLoadInfo ?: emptyList<MediationAdLoadInfo>()
            loads.forEach { load ->
                Log.i(
                    TAG,
                    "$placement loadResult network=${load.adnName ?: "unavailable"} " +
                        "networkSlot=${load.mediationRit ?: "unavailable"} code=${load.errCode}",
                )
            }
        } catch (_: Throwable) {
            Log.w(TAG, "$placement auction metadata unavailable")
        }
    }

    fun logShown(placement: String, manager: MediationBaseManager?) {
        try {
            val winner = manager?.showEcpm
            Log.i(
                TAG,
                "$placement shown network=${winner?.sdkName ?: "unavailable"} " +
                    "networkSlot=${winner?.slotId ?: "unavailable"} " +
                    "ecpm=${winner?.ecpm?.takeIf { it.isNotBlank() } ?: "unavailable"} " +
                    "biddingType=${winner?.reqBiddingType ?: "unavailable"}",
            )
            // A null manager logs returnedBids=0 and no bid lines.
            val multi = manager?.multiBiddingEcpm ?: emptyList<MediationAdEcpmInfo>()
            Log.i(TAG, "$placement auction returnedBids=${multi.size}")
            multi.forEach { bid ->
                Log.i(
                    TAG,
                    "$placement bid network=${bid.sdkName ?: "unavailable"} " +
                        "networkSlot=${bid.slotId ?: "unavailable"} " +
                        "ecpm=${bid.ecpm?.takeIf { it.isNotBlank() } ?: "unavailable"} " +
                        "biddingType=${bid.reqBiddingType}",
                )
            }
        } catch (_: Throwable) {
            Log.w(TAG, "$placement winner metadata unavailable")
        }
    }
}
