/*
 * Groups the settings of four ad formats, checks them together and maps them to and from one
 * JsonValue object keyed by format name. validated() runs each format's own checks, then requires
 * that no non-empty aggregate slot repeats.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

/** Format-specific ad configuration. */
data class MobileAdFormatsConfig(
    val splash: MobileAdFormatConfig = MobileAdFormatConfig(),
    val interstitial: MobileAdFormatConfig = MobileAdFormatConfig(),
    val banner: MobileAdFormatConfig = MobileAdFormatConfig(),
    val rewarded: MobileAdFormatConfig = MobileAdFormatConfig(),
) {
    fun validated(): MobileAdFormatsConfig {
        splash.validated()
        interstitial.validated()
        banner.validated()
        rewarded.validated()
        // Empty slots are dropped first, so disabled formats without a slot never clash. If splash
        // and banner are both set to 12, the list has two entries but only one distinct value, so
        // the check fails.
        val configured = listOf(splash, interstitial, banner, rewarded)
            .map { it.aggregateSlot }
            .filter { it.isNotEmpty() }
        require(configured.distinct().size == configured.size) {
            "Different formats require different aggregate slots"
        }
        return this
    }

    fun toJson(): JsonValue = JsonValue.obj(
        mapOf(
            "splash" to splash.toJson(),
            "interstitial" to interstitial.toJson(),
            "banner" to banner.toJson(),
            "rewarded" to rewarded.toJson(),
        ),
    )

    companion object {
        // Splash, interstitial and banner must be present. A missing rewarded entry falls back to
        // the default config, which is disabled with an empty slot and passes validation.
        fun fromJson(json: JsonValue): MobileAdFormatsConfig =
            MobileAdFormatsConfig(
                splash = MobileAdFormatConfig.fromJson(
                    json["splash"] ?: error("Missing splash"),
                ),
                interstitial = MobileAdFormatConfig.fromJson(
                    json["interstitial"] ?: error("Missing interstitial"),
                ),
                banner = MobileAdFormatConfig.fromJson(
                    json["banner"] ?: error("Missing banner"),
                ),
                rewarded = json["rewarded"]?.let(MobileAdFormatConfig::fromJson)
                    ?: MobileAdFormatConfig(),
            ).validated()
    }
}
