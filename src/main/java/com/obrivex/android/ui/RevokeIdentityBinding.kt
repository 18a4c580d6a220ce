/*
 * Revokes an identity binding with a community request, then reloads the accounts list, reporting
 * progress and errors through the caller's Compose state. The revocation flow state is reset
 * whether the request succeeds or fails, and busy is cleared in finally on every path.
 * Cancellation is rethrown rather than shown as an error.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import java.util.concurrent.CancellationException

internal suspend fun revokeIdentityBinding(
    vm: AppViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    target: PlatformApi.IdentityBinding,
    operationKey: String,
    proof: MutableState<String>,
    revocationTarget: MutableState<PlatformApi.IdentityBinding?>,
    challengeToken: MutableState<String>,
    developmentCode: MutableState<String>,
    code: MutableState<String>,
    view: MutableState<PlatformApi.IdentityAccounts?>,
) {
    busy.value = true
    // Clears any message left by an earlier attempt before the new request.
    error.value = ""
    try {
        vm.communityRequest(true, revokeRequest(target, operationKey, proof))
        resetFlow(revocationTarget, challengeToken, developmentCode, code, proof)
        // Clear the list, then reload the accounts from the server.
        view.value = null
        try {
            view.value = readAccounts(vm)
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            error.value = "已解除绑定，列表刷新失败，请重试"
        }
    } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        error.value = caught.message ?: "解除结果未确认，请刷新列表核对"
        resetFlow(revocationTarget, challengeToken, developmentCode, code, proof)
    } finally {
        busy.value = false
    }
}
