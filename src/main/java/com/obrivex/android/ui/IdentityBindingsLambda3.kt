/*
 * Starts a challenge request for a binding in a new coroutine and, on success, resets the revoke
 * form so a fresh code and proof must be entered before revoking.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun runBindingAction(
    scope: CoroutineScope,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    binding: PlatformApi.IdentityBinding,
    challenge: MutableState<String>,
    developmentCode: MutableState<String>,
    code: MutableState<String>,
    proof: MutableState<String>,
    operationKey: MutableState<String>,
    revoking: MutableState<Boolean>,
) {
    // Returns at once; state changes happen later inside the launched job.
    scope.launch {
        busy.value = true
        error.value = ""
        try {
            val result = model.communityRequest(requireLogin = true) { api ->
                api.identityChallenge(binding.bindingId)
            }
            challenge.value = result.first
            developmentCode.value = result.second.orEmpty()
            // These are cleared only after success, so a failed request leaves earlier input and
            // revoking as they were.
            code.value = ""
            proof.value = ""
            operationKey.value = ""
            revoking.value = true
        } catch (throwable: Exception) {
            if (throwable is CancellationException) throw throwable
            error.value = throwable.message ?: "验证码发送失败"
        } finally {
            // Runs on success, failure and cancellation alike.
            busy.value = false
        }
    }
}
