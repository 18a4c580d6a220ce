/*
 * Suspends on one guest phone status request and forwards every argument except operation
 * unchanged, so the owner, version, states and login callback reach the outcome handler as the
 * caller gave them.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.runtime.AppRuntime

/**
 * Queries the status of the pending guest phone operation and hands the result
 * to [acceptGuestPhoneOutcome].
 */
internal suspend fun acceptGuestPhoneStatus(
    runtime: AppRuntime,
    operation: MutableState<String>,
    onLogin: (PlatformAuthInfo) -> Unit,
    owner: String,
    ownerVersion: Long,
    outcome: MutableState<PlatformApi.GuestPhoneOutcome?>,
    uncertain: MutableState<Boolean>,
    acknowledged: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The status argument is evaluated before acceptGuestPhoneOutcome is entered, so a failing
    // status request throws out of this function without the handler running.
    acceptGuestPhoneOutcome(
        runtime = runtime,
        onLogin = onLogin,
        owner = owner,
        ownerVersion = ownerVersion,
        outcome = outcome,
        uncertain = uncertain,
        acknowledged = acknowledged,
        error = error,
        status = runtime.api.guestPhoneStatus(guestPhoneOperation(operation)),
    )
}
