/*
 * Checks the entered code against the current challenge and stores the returned proof, handling
 * busy and error state as the challenge request does.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class IdentityBindingsVerify(
    private val model: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val challenge: MutableState<String>,
    private val code: MutableState<String>,
    private val proof: MutableState<String>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        error.value = ""
        try {
            // Both values are read at call time; on failure proof keeps its previous value.
            proof.value = model.communityRequest(requireLogin = true) { it.identityChallengeVerify(challenge.value, code.value) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error.value = e.message ?: "验证码校验失败"
        } finally {
            busy.value = false
        }
    }
}
