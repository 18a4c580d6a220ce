/*
 * Exposes the guard's current-request check as a plain Boolean function.
 */
package com.obrivex.android.ui

private class RefreshLegalConsentStatusCheck(
  private val request: AccountRequestGuard.Request
) : () -> Boolean {
  override fun invoke() = request.isCurrent()
}
