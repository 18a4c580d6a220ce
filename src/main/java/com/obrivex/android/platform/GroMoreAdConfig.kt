/*
 * Parses and strictly checks an ad configuration held in a JsonValue tree. fromJson builds one
 * placement per array item and checks each item, then checks the whole set and the app id. Any
 * failure throws, so a returned config has passed every check. placement then looks up entries by
 * code.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal data class GroMoreAdConfig(
    val revision: Long = 0,
    val appId: String = "",
    val enabled: Boolean = false,
    val placements: List<GroMorePlacement> = emptyList(),
) {
    /**
     * Returns the placement whose code matches exactly, or null. fromJson makes codes unique, so
     * at most one can match.
     */
    fun placement(code: String): GroMorePlacement? = placements.firstOrNull { it.code == code }

    companion object {
        fun fromJson(json: JsonValue): GroMoreAdConfig {
            // Each helper throws IllegalStateException when the key is missing or holds another
            // JSON type, so a quoted number like "30" is rejected.
            fun text(value: JsonValue, key: String): String =
                (value.get(key) as? JsonValue.Str)?.value ?: error("Missing $key")

            fun int(value: JsonValue, key: String): Int {
                val number = (value.get(key) as? JsonValue.Num)?.value ?: error("Missing $key")
                // Only finite whole numbers in Int range pass. For example, 30.0 passes, 30.5
                // fails because 30.0 != 30.5, and 3e10 fails because toInt clamps it.
                require(!number.isInfinite() && !number.isNaN() && number == number.toInt().toDouble())
                return number.toInt()
            }

            fun bool(value: JsonValue, key: String): Boolean =
                (value.get(key) as? JsonValue.Bool)?.value ?: error("Missing $key")

            val placements = checkNotNull(json.get("placements")?.arrayValue).map { item ->
                GroMorePlacement(
                    code = text(item, "code"),
                    format = text(item, "format"),
                    enabled = bool(item, "enabled"),
                    aggregateSlot = text(item, "aggregateSlot"),
                    minIntervalSeconds = int(item, "minIntervalSeconds"),
                    dailyLimit = int(item, "dailyLimit"),
                    feedInterval = int(item, "feedInterval"),
                    loadTimeoutMillis = int(item, "loadTimeoutMillis"),
                ).also { placement ->
                    require(placement.minIntervalSeconds in 0..86_400 && placement.dailyLimit in 1..1_000 && placement.feedInterval in 1..100 && placement.loadTimeoutMillis in 1_000..5_000)
                    // Slot ids have at most 24 digits, and may be empty only while the placement
                    // is disabled.
                    require(placement.aggregateSlot.matches(Regex("[0-9]{0,24}")) && (!placement.enabled || placement.aggregateSlot.isNotBlank()))
                    // SPLASH and REWARDED must use their own code as format, and every other code
                    // must use FEED.
                    require(placement.format == if (placement.code in setOf("SPLASH", "REWARDED")) placement.code else "FEED")
                }
            }
            // The size check catches a repeated code that the set comparison alone would hide.
            require(placements.map { it.code }.toSet() == setOf("SPLASH", "RECOMMENDATION", "DISCOVERY", "MORE", "REWARDED") && placements.size == 5)
            // Non-blank slot ids must not repeat, but several empty slots are allowed.
            require(placements.map { it.aggregateSlot }.filter(String::isNotBlank).let { it.distinct().size == it.size })
            // revision is read through the Int helper, so it stays in Int range even though the
            // field is a Long. appId must be 5 to 20 digits.
            return GroMoreAdConfig(
                int(json, "revision").toLong(),
                text(json, "appId"),
                bool(json, "enabled"),
                placements,
            ).also { require(it.appId.matches(Regex("[0-9]{5,20}"))) }
        }
    }
}
