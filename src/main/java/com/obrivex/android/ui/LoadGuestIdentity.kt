/*
 * Loads the guest's identity status into Compose state, but writes the result, the error text or
 * the loading flag only while isCurrentGuestAccount still matches the owner and version captured
 * at the start.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.ComplianceIdentityStatus
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException

internal suspend fun loadGuestIdentity(
    rt: AppRuntime,
    identityLoading: MutableState<Boolean>,
    owner: String,
    ownerVersion: Long,
    identityState: MutableState<ComplianceIdentityStatus?>,
    identityErrorState: MutableState<String>
) {
    identityLoading.value = true
    try {
        val result = rt.api.guestIdentityStatus()
        // A response that arrives after the account has switched is dropped, so it cannot
        // overwrite another account's state.
        if (!isCurrentGuestAccount(rt, owner, ownerVersion)) return
        identityState.value = result
        identityErrorState.value = ""
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        if (isCurrentGuestAccount(rt, owner, ownerVersion)) {
            identityErrorState.value = "实名状态暂未读取成功"
        }
    } finally {
        // If the account changed meanwhile, the loading flag is left unchanged.
        if (isCurrentGuestAccount(rt, owner, ownerVersion)) {
            identityLoading.value = false
        }
    }
}
