/*
 * Wraps one revoke call for a binding, reading proof when invoked but fixing the idempotency key
 * at construction, so repeated calls reuse the same key.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi

class IdentityBindingsRevokeRequest(
    private val target: PlatformApi.IdentityBinding,
    private val operationKey: String,
    private val proof: MutableState<String>
) {
    suspend operator fun invoke(api: PlatformApi): String = api.identityRevoke(
        bindingId = target.bindingId,
        proof = proof.value,
        idempotencyKey = operationKey
    )
}
