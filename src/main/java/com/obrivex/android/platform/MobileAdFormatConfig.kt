/*
 * Holds one ad format's settings, converts them to and from JsonValue objects and checks their
 * ranges. fromJson always ends in validated(), so any instance it returns has passed every check.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

/** Per-format ad config. An empty [aggregateSlot] is only allowed while the format is disabled. */
data class MobileAdFormatConfig(
    val enabled: Boolean = false,
    val aggregateSlot: String = "",
    val minIntervalSeconds: Int = 300,
    val dailyLimit: Int = 10,
    val minPlaySeconds: Int = 30,
    val loadTimeoutMillis: Int = 3500,
) {
    fun validated(): MobileAdFormatConfig {
        // The slot must be empty or 1 to 24 ASCII digits, and any other text throws
        // IllegalArgumentException.
        require(aggregateSlot.isEmpty() || aggregateSlot.matches(Regex("[0-9]{1,24}")))
        require(!enabled || aggregateSlot.isNotEmpty())
        require(minIntervalSeconds in 0..86_400)
        require(dailyLimit in 1..1_000)
        require(minPlaySeconds in 10..7_200)
        require(loadTimeoutMillis in 1_000..5_000)
        return this
    }

    /**
     * Writes each field under its property name, which is the shape fromJson reads back.
     */
    fun toJson(): JsonValue = JsonValue.obj(
        mapOf(
            "enabled" to JsonValue.bool(enabled),
            "aggregateSlot" to JsonValue.Str(aggregateSlot),
            "minIntervalSeconds" to JsonValue.int(minIntervalSeconds),
            "dailyLimit" to JsonValue.int(dailyLimit),
            "minPlaySeconds" to JsonValue.int(minPlaySeconds),
            "loadTimeoutMillis" to JsonValue.int(loadTimeoutMillis),
        ),
    )

    companion object {
        fun fromJson(json: JsonValue): MobileAdFormatConfig {
            fun int(name: String): Int {
                // A missing key or a non-numeric value both end in IllegalStateException.
                val value = (json[name] as? JsonValue.Num)?.value
                    ?: error("Missing format $name")
                // Rejects fractions and values outside Int: 30.5 becomes 30 and compares unequal,
                // and 3e9 clamps to Int.MAX_VALUE and also fails.
                require(value.isFinite() && value == value.toInt().toDouble())
                return value.toInt()
            }

            // Unlike the constructor, which has defaults, this path requires every field to be
            // present.
            return MobileAdFormatConfig(
                enabled = (json["enabled"] as? JsonValue.Bool)?.value
                    ?: error("Missing format enabled"),
                aggregateSlot = (json["aggregateSlot"] as? JsonValue.Str)?.value
                    ?: error("Missing aggregateSlot"),
                minIntervalSeconds = int("minIntervalSeconds"),
                dailyLimit = int("dailyLimit"),
                minPlaySeconds = int("minPlaySeconds"),
                loadTimeoutMillis = int("loadTimeoutMillis"),
            ).validated()
        }
    }
}
