/*
 * Reloads the account security state through the request guard. It stores the new state and clears
 * the error, or it stores the failure message.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

private class RefreshAccountSecurityCoroutine(
  private val request: AccountRequestGuard.Request,
  private val model: AppViewModel,
  private val rt: AppRuntime
) {
  suspend operator fun invoke() {
    request.read(AccountSecurityLoader(rt))
      ?.onSuccess {
        model._accountSecurity.value = it
        model._accountSecurityError.value = null
      }
      ?.onFailure { model._accountSecurityError.value = it.message ?: "账号安全状态加载失败" }
      ?: return
    model._accountSecurityLoading.value = false
  }
}
