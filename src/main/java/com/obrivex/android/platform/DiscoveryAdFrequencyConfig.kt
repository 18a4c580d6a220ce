/*
 * Holds the pacing limits for discovery ads and converts them to and from JsonValue. fromJson
 * requires all nine keys, accepts only whole numbers, and returns through validated, so any config
 * it yields passes the range checks. toJson writes the same keys that fromJson reads. The
 * constructor itself checks nothing until validated is called.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

data class DiscoveryAdFrequencyConfig(
    val enabled: Boolean = true,
    val firstWorksThreshold: Int = 2,
    val qualifiedWorkSeconds: Int = 1,
    val minWorksBetweenAds: Int = 3,
    val maxWorksBetweenAds: Int = 5,
    val minExposureIntervalSeconds: Int = 20,
    val failureBackoffSeconds: Int = 30,
    val rollingTenMinuteLimit: Int = 10,
    val dailyLimit: Int = 100
) {

    /**
     * Emits every field, including enabled, so the output parses back through fromJson.
     */
    fun toJson(): JsonValue =
        JsonValue.obj(mapOf(
            "enabled" to JsonValue.bool(enabled),
            "firstWorksThreshold" to JsonValue.int(firstWorksThreshold),
            "qualifiedWorkSeconds" to JsonValue.int(qualifiedWorkSeconds),
            "minWorksBetweenAds" to JsonValue.int(minWorksBetweenAds),
            "maxWorksBetweenAds" to JsonValue.int(maxWorksBetweenAds),
            "minExposureIntervalSeconds" to JsonValue.int(minExposureIntervalSeconds),
            "failureBackoffSeconds" to JsonValue.int(failureBackoffSeconds),
            "rollingTenMinuteLimit" to JsonValue.int(rollingTenMinuteLimit),
            "dailyLimit" to JsonValue.int(dailyLimit)
        ))

    /**
     * Throws IllegalArgumentException at the first out-of-range field, and otherwise returns this
     * unchanged so it can be chained after construction.
     */
    fun validated(): DiscoveryAdFrequencyConfig {
        require(firstWorksThreshold in 1..500)
        require(qualifiedWorkSeconds in 0..30)
        require(minWorksBetweenAds in 1..500)
        // Ties the max to the min: min 3 with max 2 fails, since 2 lies outside 3..500.
        require(maxWorksBetweenAds in minWorksBetweenAds..500)
        require(minExposureIntervalSeconds in 0..86_400)
        require(failureBackoffSeconds in 5..600)
        require(rollingTenMinuteLimit in 0..100)
        require(dailyLimit in 0..10_000)
        return this
    }

    companion object {
        fun fromJson(json: JsonValue): DiscoveryAdFrequencyConfig {
            // A value like 3.0 becomes 3, while 3.5 fails the require because 3.5 != 3.0; a
            // missing or non-number key throws IllegalStateException.
            fun number(name: String): Int =
                (json[name] as? JsonValue.Num)?.value
                    ?.also { require(it.isFinite() && it == it.toInt().toDouble()) }
                    ?.toInt()
                    ?: error("Missing discovery number $name")
            // No default applies here: a missing or non-boolean enabled throws.
            val enabled = (json["enabled"] as? JsonValue.Bool)?.value
                ?: error("Missing discovery enabled")
            return DiscoveryAdFrequencyConfig(
                enabled = enabled,
                firstWorksThreshold = number("firstWorksThreshold"),
                qualifiedWorkSeconds = number("qualifiedWorkSeconds"),
                minWorksBetweenAds = number("minWorksBetweenAds"),
                maxWorksBetweenAds = number("maxWorksBetweenAds"),
                minExposureIntervalSeconds = number("minExposureIntervalSeconds"),
                failureBackoffSeconds = number("failureBackoffSeconds"),
                rollingTenMinuteLimit = number("rollingTenMinuteLimit"),
                dailyLimit = number("dailyLimit")
            ).validated()
        }
    }
}
