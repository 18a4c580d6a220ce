/*
 * Turns an already finished phone-challenge result into a suspend function that takes a request
 * and returns the result's session, ignoring the request.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PlatformAuthInfo

internal class PhoneChallengeSession(
    private val result: PlatformApi.PhoneChallengeResult,
) : suspend (AccountRequestGuard.Request) -> PlatformAuthInfo? {
    override suspend fun invoke(request: AccountRequestGuard.Request): PlatformAuthInfo? =
        result.session
}
