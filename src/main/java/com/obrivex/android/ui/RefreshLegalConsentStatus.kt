/*
 * Loads consent status through the request guard and publishes it to the view model, resuming a
 * pending login once the status reports everything accepted.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

// 刷新协议
internal suspend fun refreshLegalConsentStatus(
    model: AppViewModel,
    request: AccountRequestGuard.Request,
    rt: AppRuntime,
) {
    request.read { loadLegalConsentStatus(request, rt) }?.apply {
        onSuccess {
            model._legalConsent.value = LegalConsentUiState(
                accepted = it.accepted,
                missing = it.missing,
            )
            if (it.accepted && rt.authStore.isLoginPending()) {
                model.continuePendingLogin()
            }
        }
        onFailure {
            // On failure the earlier state is kept, with only checking cleared and an error set,
            // using the fallback text when the exception has no message.
            model._legalConsent.value = model._legalConsent.value.copy(
                checking = false,
                error = it.message ?: "协议状态加载失败",
            )
        }
    }
}
