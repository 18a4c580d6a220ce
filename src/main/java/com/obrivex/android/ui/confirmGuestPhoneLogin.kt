/*
 * Sends the confirm for the pending operation and passes the response to acceptGuestPhoneOutcome,
 * together with the dialog state that function updates.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.runtime.AppRuntime

internal suspend fun confirmGuestPhoneLogin(
    runtime: AppRuntime,
    uncertain: MutableState<Boolean>,
    operation: MutableState<String>,
    outcome: MutableState<PlatformApi.GuestPhoneOutcome?>,
    acknowledged: MutableState<Boolean>,
    onLogin: (PlatformAuthInfo) -> Unit,
    owner: String,
    ownerVersion: Long,
    error: MutableState<String?>,
) {
    // uncertain is raised before the request, so it stays true if guestPhoneConfirm throws.
    uncertain.value = true
    // switchExisting is true only when the stored outcome state is SWITCH_REQUIRED. A null outcome
    // gives false.
    acceptGuestPhoneOutcome(
        runtime,
        onLogin,
        owner,
        ownerVersion,
        outcome,
        uncertain,
        acknowledged,
        error,
        runtime.api.guestPhoneConfirm(
            operation = operation.value,
            switchExisting = outcome.value?.state == "SWITCH_REQUIRED",
            acknowledgeNoMerge = acknowledged.value,
        ),
    )
}
