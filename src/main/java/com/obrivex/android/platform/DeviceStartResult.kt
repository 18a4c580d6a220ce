/*
 * Start data for device polling: two codes, a verification URI and the poll interval.
 */
package com.obrivex.android.platform

data class DeviceStartResult(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val intervalSeconds: Int,
)
