/*
 * Verifies the entered phone and code against an operation id. A new id comes from
 * guestPhoneChallenge when none is stored, and the verify response then goes to
 * acceptGuestPhoneOutcome.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.runtime.AppRuntime

internal suspend fun verifyGuestPhoneLogin(
    runtime: AppRuntime,
    verifiedPhone: String,
    verifiedCode: String,
    operation: MutableState<String>,
    owner: String,
    ownerVersion: Long,
    onLogin: (PlatformAuthInfo) -> Unit,
    outcome: MutableState<PlatformApi.GuestPhoneOutcome?>,
    uncertain: MutableState<Boolean>,
    acknowledged: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Start a new operation when none is pending.
    if (operation.value.isEmpty()) {
        // The new id is written before the owner check, so it is kept even when the result below
        // is dropped.
        operation.value = runtime.api.guestPhoneChallenge()
    }
    // This check runs even when no challenge was needed. A stale dialog never sends the verify.
    if (!current(runtime, owner, ownerVersion)) return
    acceptGuestPhoneOutcome(
        runtime,
        onLogin,
        owner,
        ownerVersion,
        outcome,
        uncertain,
        acknowledged,
        error,
        runtime.api.guestPhoneVerify(verifiedPhone, verifiedCode, operation.value),
    )
}
