/*
 * Applies Meishu SDK privacy settings before the mediated SDK initializes and attaches the SDK's
 * lifecycle component by hand. configure is synchronized, so concurrent calls cannot both attach.
 * The static settings and controller are reapplied on every call, while the lifecycle attach runs
 * once per process.
 */
package com.obrivex.android.ads

import android.content.Context
import android.content.pm.ProviderInfo
import android.location.Location
import com.meishu.sdk.core.MSAdConfig
import com.meishu.sdk.core.service.MsLifeCycleContent
import com.meishu.sdk.platform.csjblend.MsCBInitConfig
import com.obrivex.android.StartupPrivacyConsent

internal object MeishuAdsPrivacy {
    /**
     * Read and written only inside the synchronized configure, so its check and set cannot
     * interleave.
     */
    private var lifecycleRegistered = false

    @Synchronized
    fun configure(context: Context) {
        // Throws IllegalStateException without current consent; CsjAds catches it and reports a
        // failed start.
        check(StartupPrivacyConsent.isAccepted(context)) {
            "Meishu requires current privacy consent"
        }
        MsCBInitConfig.setEnableOaid(true)
        MsCBInitConfig.setEnableInstallBroadcast(false)
        MsCBInitConfig.setEnableBootId(false)
        MsCBInitConfig.setEnablePersonalRecommend(false)
        MsCBInitConfig.setSecure(1)
        // Every device-data query returns false, and the identifier and location getters return
        // empty strings or null.
        MsCBInitConfig.setCustomController(object : MSAdConfig.CustomController() {
            override fun isCanUseAndroidId(): Boolean = false
            override fun getAndroidId(): String = ""
            override fun getMacAddress(): String = ""
            override fun canUseMacAddress(): Boolean = false
            override fun canUseStoragePermission(): Boolean = false
            override fun isStorageCollectEnable(): Boolean = false
            override fun isCanUseLocation(): Boolean = false
            override fun getLocation(): Location? = null
            override fun isCanUsePermissionRecordAudio(): Boolean = false
            override fun isCanUseImsi(): Boolean = false
            override fun isCanUsePhoneState(): Boolean = false
            override fun isCanUseWifiState(): Boolean = false
            override fun getOaid(): String = ""
            override fun canReadInstalledPackages(): Boolean = false
            override fun isCsjUsePhoneState(): Boolean = false
            override fun getDevImei(): String = ""
        })
        // Attach the SDK's lifecycle provider by hand, once per process.
        if (!lifecycleRegistered) {
            // attachInfo receives a hand-built ProviderInfo; for package com.example.app the
            // authority becomes com.example.app.MsLifeCycleContent, and it is not exported.
            MsLifeCycleContent().attachInfo(
                context.applicationContext,
                ProviderInfo().apply {
                    authority = "${context.packageName}.MsLifeCycleContent"
                    exported = false
                },
            )
            lifecycleRegistered = true
        }
    }
}
