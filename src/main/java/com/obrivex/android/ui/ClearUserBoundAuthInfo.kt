/*
 * Clears user-bound UI state on the view model, then returns the auth info unchanged.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformAuthInfo

private fun clearUserBoundAuthInfo(
    appVm: AppViewModel,
    info: PlatformAuthInfo,
    request: AccountRequestGuard.Request
): PlatformAuthInfo {
    appVm.clearUserBoundUiState(true)
    return info
}
