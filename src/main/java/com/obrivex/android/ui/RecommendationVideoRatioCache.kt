package com.obrivex.android.ui

import kotlin.Pair

class RecommendationVideoRatioCache(private val capacity: Int = 64) {
    private val values = linkedMapOf<Pair<String, String?>, Float>()

    operator fun get(key: Pair<String, String?>): Float = values[key] ?: 0f

    operator fun set(key: Pair<String, String?>, ratio: Float) {
        // Null or blank second key parts and non-finite or non-positive ratios are dropped, so get
        // returns 0f for them.
        if (key.second.isNullOrBlank() || ratio.isInfinite() || ratio.isNaN() || ratio <= 0f) return
        // Re-insert so the key moves to the end of the insertion order
        values.remove(key)
        values[key] = ratio
        // Evict the oldest entries once the capacity is exceeded
        while (values.size > capacity) values.remove(values.keys.first())
    }
}
