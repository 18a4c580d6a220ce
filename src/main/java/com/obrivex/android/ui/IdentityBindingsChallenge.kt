/*
 * Asks for an identity challenge on one binding and reports through shared Compose state: busy
 * brackets the call, error is cleared and then set on failure, and the challenge fields fill on
 * success.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class IdentityBindingsChallenge(
    private val model: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val target: PlatformApi.IdentityBinding,
    private val challenge: MutableState<String>,
    private val developmentCode: MutableState<String>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        error.value = ""
        try {
            val result = model.communityRequest(requireLogin = true) { it.identityChallenge(target.bindingId) }
            challenge.value = result.first
            // A null second value is stored as empty text.
            developmentCode.value = result.second.orEmpty()
        } catch (e: Exception) {
            // Rethrowing cancellation keeps the coroutine cancellable; other failures become error
            // text.
            if (e is CancellationException) throw e
            error.value = e.message ?: "验证码发送失败"
        } finally {
            busy.value = false
        }
    }
}
