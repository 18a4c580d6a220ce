/*
 * Holds one ad placement's settings, as built and range-checked by GroMoreAdConfig.fromJson.
 */
package com.obrivex.android.platform

internal data class GroMorePlacement(
    val code: String,
    val format: String,
    val enabled: Boolean,
    val aggregateSlot: String,
    val minIntervalSeconds: Int,
    val dailyLimit: Int,
    val feedInterval: Int,
    val loadTimeoutMillis: Int,
)
