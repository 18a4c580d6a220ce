/*
 * Holds the ad configuration as Compose state and turns its per-placement entries into frequency
 * settings. configure replaces the config, marks it loaded and pushes the RECOMMENDATION
 * placement's settings to the feed ad policy. Until configure runs, every lookup reads a
 * default-constructed GroMoreAdConfig.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obrivex.android.platform.DiscoveryAdFrequencyConfig
import com.obrivex.android.platform.GroMoreAdConfig
import com.obrivex.android.platform.MobileAdFormatConfig
import com.obrivex.android.platform.MobileAdFormatsConfig
import com.obrivex.android.platform.MobileAdFrequencyConfig

internal object GroMoreAdState {
    var config by mutableStateOf(GroMoreAdConfig())
        private set
    var loaded by mutableStateOf(false)
        private set

    fun configure(value: GroMoreAdConfig) {
        config = value
        loaded = true
        FeedAds.policy.configure(feedConfig("RECOMMENDATION"))
    }

    /**
     * A missing placement or slot yields an empty string rather than null.
     */
    fun slot(code: String): String = config.placement(code)?.aggregateSlot.orEmpty()
    /**
     * An unknown placement falls back to 100 here, unlike the fallback of 5 that feedConfig uses
     * for the same field.
     */
    fun interval(code: String): Int = config.placement(code)?.feedInterval ?: 100

    fun feedConfig(code: String): MobileAdFrequencyConfig {
        val placement = config.placement(code)
        // Ads open only when both the global switch and the placement's own flag are on; a missing
        // placement gives false.
        val open = config.enabled && placement?.enabled == true
        return MobileAdFrequencyConfig(
            enabled = open,
            previewWorksThreshold = placement?.feedInterval ?: 5,
            minFeedWorksBetweenAds = placement?.feedInterval ?: 5,
            minExposureIntervalSeconds = placement?.minIntervalSeconds ?: 120,
            previewMinExposureIntervalSeconds = placement?.minIntervalSeconds ?: 120,
            dailyLimit = placement?.dailyLimit ?: 30,
            discovery = DiscoveryAdFrequencyConfig(
                enabled = config.enabled && placement?.enabled == true,
                minExposureIntervalSeconds = placement?.minIntervalSeconds ?: 60,
                dailyLimit = placement?.dailyLimit ?: 30,
            ),
            formats = MobileAdFormatsConfig(
                splash = formatConfig("SPLASH"),
                rewarded = formatConfig("REWARDED"),
            ),
        )
    }

    private fun formatConfig(code: String): MobileAdFormatConfig =
        config.placement(code)?.let {
            // The fifth argument is fixed at 30 for every placement, and a missing placement
            // yields the all-default format config.
            MobileAdFormatConfig(config.enabled && it.enabled, it.aggregateSlot, it.minIntervalSeconds, it.dailyLimit, 30, it.loadTimeoutMillis)
        } ?: MobileAdFormatConfig()
}
