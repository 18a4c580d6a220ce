/*
 * Wraps the account security API call as a suspending no-argument function that request.read can
 * run.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AccountSecurity
import com.obrivex.android.runtime.AppRuntime

internal class AccountSecurityLoader(private val rt: AppRuntime) : suspend () -> AccountSecurity {
  override suspend fun invoke(): AccountSecurity = rt.api.accountSecurity()
}
