/*
 * Carries the gateway URL, client id and device id; gw strips one trailing slash.
 */
package com.obrivex.android.platform

data class PlatformConfig(
    val gatewayUrl: String,
    val clientId: String = CLIENT_ID,
    val bindingDeviceId: String,
) {
    val gw: String
        get() = gatewayUrl.removeSuffix("/")
}
