/*
 * Sealed result of one device poll: auth info on success, pending, expired, denied, or an error
 * code.
 */
package com.obrivex.android.platform

sealed class DevicePollOutcome {
    data class Success(val info: PlatformAuthInfo) : DevicePollOutcome()
    object Pending : DevicePollOutcome()
    object Expired : DevicePollOutcome()
    object Denied : DevicePollOutcome()
    data class Error(val code: String) : DevicePollOutcome()
}
