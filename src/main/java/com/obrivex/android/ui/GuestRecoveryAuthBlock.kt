package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformAuthInfo

/**
 * runAuth's block for a recovered guest: hands runAuth the session the guest login returned, which
 * runAuth saves; the recovery's failure ends with it.
 */
internal class GuestRecoveryAuthBlock(
    private val model: AppViewModel,
    private val info: PlatformAuthInfo,
) : suspend (AccountRequestGuard.Request) -> PlatformAuthInfo? {
    override suspend fun invoke(request: AccountRequestGuard.Request): PlatformAuthInfo? {
        if (request.isCurrent()) model._login.value = model._login.value.copy(guestRecoveryFailed = false)
        return info
    }
}
