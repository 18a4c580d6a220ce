package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException

internal class InitialPasswordSubmission(
    private val rt: AppRuntime,
    private val request: AccountRequestGuard.Request,
    private val password: String,
) : suspend () -> Unit {
    // Sets the login password only when the account has none yet and the request is still current.
    override suspend fun invoke() {
        if (rt.api.loginHasPassword()) return
        // Checked after the password query, so a request that was superseded during that call is
        // cancelled before any password is set.
        if (!request.isCurrent()) throw CancellationException("Login was canceled")
        rt.api.initializeLoginPassword(password)
    }
}
