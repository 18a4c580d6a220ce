/*
 * Carrier login settings. toString shows only platform and enabled and leaves schemeCode and
 * sdkInfo out.
 */
package com.obrivex.android.platform

/** Carrier login capability. */
class CarrierLoginConfig(
    val enabled: Boolean,
    val platform: String,
    val schemeCode: String,
    val sdkInfo: String,
) {
    override fun toString() = "CarrierLoginConfig(platform=$platform, enabled=$enabled)"
}
