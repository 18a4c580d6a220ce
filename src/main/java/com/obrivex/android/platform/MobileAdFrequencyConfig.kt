/*
 * Holds the numeric and on/off settings that govern mobile ad frequency, and converts them to and
 * from JSON. fromJson requires every top-level field and substitutes defaults only for the nested
 * discovery and formats sections. It ends by calling validated, which range-checks each number and
 * then delegates to the nested configs. toJson writes the same keys that fromJson reads, so a
 * serialized config parses back to an equal one. Direct construction, defaults included, runs no
 * checks until validated is called.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

data class MobileAdFrequencyConfig(
    val enabled: Boolean = true,
    val previewEnabled: Boolean = true,
    val playedWorksThreshold: Int = 3,
    val minPlaySecondsPerWork: Int = 30,
    val totalPlaySecondsThreshold: Int = 480,
    val minExposureIntervalSeconds: Int = 300,
    val previewWorksThreshold: Int = 50,
    val previewMinExposureIntervalSeconds: Int = 120,
    val minFeedWorksBetweenAds: Int = 3,
    val recommendationLockSeconds: Int = 5,
    val failureBackoffSeconds: Int = 30,
    val rollingTenMinuteLimit: Int = 0,
    val dailyLimit: Int = 0,
    val discovery: DiscoveryAdFrequencyConfig = DiscoveryAdFrequencyConfig(),
    val formats: MobileAdFormatsConfig = MobileAdFormatsConfig(),
) {
    /**
     * Throws IllegalArgumentException at the first value outside its range and returns the same
     * instance when all pass, so it chains after construction. The ranges allow 0 for the
     * interval, lock and both limit fields.
     */
    fun validated(): MobileAdFrequencyConfig {
        require(playedWorksThreshold in 1..30)
        require(minPlaySecondsPerWork in 1..600)
        require(totalPlaySecondsThreshold in 30..7200)
        require(minExposureIntervalSeconds in 0..86400)
        require(previewWorksThreshold in 1..500)
        require(previewMinExposureIntervalSeconds in 0..86400)
        require(minFeedWorksBetweenAds in 1..100)
        require(recommendationLockSeconds in 0..10)
        require(failureBackoffSeconds in 5..600)
        require(rollingTenMinuteLimit in 0..100)
        require(dailyLimit in 0..10000)
        // A cross-field rule that the single ranges cannot enforce: minPlaySecondsPerWork 600 with
        // totalPlaySecondsThreshold 480 passes both range checks but fails here.
        require(totalPlaySecondsThreshold >= minPlaySecondsPerWork)
        // The nested configs are checked only after every top-level field has passed.
        discovery.validated()
        formats.validated()
        return this
    }

    /**
     * The nested sections are always written, so fromJson never falls back to their defaults when
     * it reads this output.
     */
    fun toJson(): JsonValue = JsonValue.obj(mapOf(
        "enabled" to JsonValue.bool(enabled),
        "previewEnabled" to JsonValue.bool(previewEnabled),
        "playedWorksThreshold" to JsonValue.int(playedWorksThreshold),
        "minPlaySecondsPerWork" to JsonValue.int(minPlaySecondsPerWork),
        "totalPlaySecondsThreshold" to JsonValue.int(totalPlaySecondsThreshold),
        "minExposureIntervalSeconds" to JsonValue.int(minExposureIntervalSeconds),
        "previewWorksThreshold" to JsonValue.int(previewWorksThreshold),
        "previewMinExposureIntervalSeconds" to JsonValue.int(previewMinExposureIntervalSeconds),
        "minFeedWorksBetweenAds" to JsonValue.int(minFeedWorksBetweenAds),
        "recommendationLockSeconds" to JsonValue.int(recommendationLockSeconds),
        "failureBackoffSeconds" to JsonValue.int(failureBackoffSeconds),
        "rollingTenMinuteLimit" to JsonValue.int(rollingTenMinuteLimit),
        "dailyLimit" to JsonValue.int(dailyLimit),
        "discovery" to discovery.toJson(),
        "formats" to formats.toJson(),
    ))

    companion object {
        fun fromJson(json: JsonValue): MobileAdFrequencyConfig {
            // An absent key and a non-boolean value both end in IllegalStateException from error,
            // not the IllegalArgumentException that range failures raise.
            fun bool(key: String): Boolean =
                (json.get(key) as? JsonValue.Bool)?.value ?: error("Missing boolean $key")

            // Numbers must be finite whole values that fit in an Int.
            fun number(key: String): Int {
                val value = (json.get(key) as? JsonValue.Num)?.value ?: error("Missing number $key")
                // For example, 3.5 becomes 3 and then 3.0, which differs from 3.5, so it is
                // rejected. Likewise, 3e10 saturates to Int.MAX_VALUE on toInt, and that value's
                // double differs from 3e10, so it is rejected too.
                require(value.isFinite() && value == value.toInt().toDouble())
                return value.toInt()
            }
            // Defaults used for absent nested sections go through the same validated pass as
            // parsed values.
            return MobileAdFrequencyConfig(
                enabled = bool("enabled"),
                previewEnabled = bool("previewEnabled"),
                playedWorksThreshold = number("playedWorksThreshold"),
                minPlaySecondsPerWork = number("minPlaySecondsPerWork"),
                totalPlaySecondsThreshold = number("totalPlaySecondsThreshold"),
                minExposureIntervalSeconds = number("minExposureIntervalSeconds"),
                previewWorksThreshold = number("previewWorksThreshold"),
                previewMinExposureIntervalSeconds = number("previewMinExposureIntervalSeconds"),
                minFeedWorksBetweenAds = number("minFeedWorksBetweenAds"),
                recommendationLockSeconds = number("recommendationLockSeconds"),
                failureBackoffSeconds = number("failureBackoffSeconds"),
                rollingTenMinuteLimit = number("rollingTenMinuteLimit"),
                dailyLimit = number("dailyLimit"),
                discovery = json.get("discovery")?.let(DiscoveryAdFrequencyConfig::fromJson) ?: DiscoveryAdFrequencyConfig(),
                formats = json.get("formats")?.let(MobileAdFormatsConfig::fromJson) ?: MobileAdFormatsConfig(),
            ).validated()
        }
    }
}
