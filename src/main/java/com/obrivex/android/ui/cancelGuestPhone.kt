/*
 * Cancels the pending guest phone operation on the server. If the dialog is still current, it then
 * resets the outcome, the operation id, the code and the acknowledgement, so the next verify
 * starts a new challenge.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.runtime.AppRuntime

internal suspend fun cancelGuestPhone(
    runtime: AppRuntime,
    operation: MutableState<String>,
    owner: String,
    ownerVersion: Long,
    outcome: MutableState<PlatformApi.GuestPhoneOutcome?>,
    code: MutableState<String>,
    acknowledged: MutableState<Boolean>,
) {
    runtime.api.guestPhoneCancel(operation.value)
    if (!current(runtime, owner, ownerVersion)) return
    outcome.value = null
    operation.value = ""
    code.value = ""
    acknowledged.value = false
}
