/*
 * Switches off personalized and programmatic recommendation and device-data reads in the WindAds,
 * KsAdSDK, MobadsPermissionSettings and GlobalSetting SDKs through their static settings.
 * CsjAds.awaitReady calls configure before TTAdSdk.init, so these values are set before mediation
 * starts the networks.
 */
package com.obrivex.android.ads

import com.baidu.mobads.sdk.api.MobadsPermissionSettings
import com.kwad.sdk.api.KsAdSDK
import com.qq.e.comm.managers.setting.GlobalSetting
import com.sigmob.windad.WindAds

internal object MediationNetworkPrivacy {
    fun configure() {
        // Settings go to the shared WindAds instance, so they hold for every later use of it in
        // the process.
        WindAds.sharedAds().apply {
            setPersonalizedAdvertisingOn(false)
            setProgrammaticRecommend(false)
            setSensorStatus(false)
        }
        KsAdSDK.setPersonalRecommend(false)
        KsAdSDK.setProgrammaticRecommend(false)
        MobadsPermissionSettings.setPermissionLocation(false)
        MobadsPermissionSettings.setPermissionStorage(false)
        MobadsPermissionSettings.setPermissionOAID(false)
        MobadsPermissionSettings.setPermissionDeviceInfo(false)
        MobadsPermissionSettings.setPermissionAppUpdate(false)
        MobadsPermissionSettings.setPermissionRunningApp(false)
        MobadsPermissionSettings.setLimitPersonalAds(true)

        GlobalSetting.setAgreeReadDeviceId(false)
        GlobalSetting.setAgreeReadAndroidId(false)
        GlobalSetting.setEnableCollectAppInstallStatus(false)
        GlobalSetting.setPersonalizedState(1)
        // Each listed key is denied; the whole map is handed over in one call.
        GlobalSetting.setAgreeReadPrivacyInfo(
            mapOf(
                "device_id" to false,
                "android_id" to false,
                "oaid" to false,
                "mac_address" to false,
                "cell_id" to false,
                "ssid" to false,
                "bssid" to false,
            ),
        )
    }
}
