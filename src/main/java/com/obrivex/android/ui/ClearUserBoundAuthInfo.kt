package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformAuthInfo

internal fun clearUserBoundAuthInfo(
    appVm: AppViewModel,
    info: PlatformAuthInfo,
    request: AccountRequestGuard.Request
): PlatformAuthInfo {
    // Returns info unchanged; only the user-bound UI state is cleared.
    appVm.clearUserBoundUiState(true)
    return info
}
