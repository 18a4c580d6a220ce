/*
 * Sends a guest phone SMS code through model.submit under the key "guest-sms", then clears the
 * stored outcome. sendGuestPhoneCode stores the returned development code, marks the SMS as sent,
 * and empties the code and the operation id, so the next verifyGuestPhoneLogin call fetches a new
 * challenge. The error text from onFailure and every state write are guarded by current(runtime,
 * owner, ownerVersion).
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.CoroutineScope

class GuestPhoneDialogAction4(
    private val model: AppViewModel,
    private val phone: MutableState<String>,
    private val runtime: AppRuntime,
    private val owner: String,
    private val ownerVersion: Long,
    private val developmentCode: MutableState<String?>,
    private val smsSent: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val operation: MutableState<String>,
    private val outcome: MutableState<PlatformApi.GuestPhoneOutcome?>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
            model.submit(
                key = "guest-sms",
                onFailure = { failure ->
                    if (current(runtime, owner, ownerVersion)) error.value = failure.message ?: "失败"
                },
            ) {
                sendGuestPhoneCode(
                    runtime,
                    phone.value,
                    owner,
                    ownerVersion,
                    developmentCode,
                    smsSent,
                    code,
                    operation,
                )
                if (!current(runtime, owner, ownerVersion)) return@submit
                // The operation id is already reset at this point, so clearing the outcome keeps
                // an old SWITCH_REQUIRED state from steering a later confirmGuestPhoneLogin call.
                outcome.value = null
            }
        }
}
