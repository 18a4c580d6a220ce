/*
 * Suspend function object that loads identity accounts by delegating to
 * PlatformApi.identityAccounts.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi

class ReadIdentityAccounts() : suspend (PlatformApi) -> PlatformApi.IdentityAccounts {
    override suspend fun invoke(api: PlatformApi): PlatformApi.IdentityAccounts {
        return api.identityAccounts()
    }
}
