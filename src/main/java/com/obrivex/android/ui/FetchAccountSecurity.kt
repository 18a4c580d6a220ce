/*
 * Asks the runtime's API client for the account's security settings and returns them unchanged.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AccountSecurity
import com.obrivex.android.runtime.AppRuntime

internal suspend fun fetchAccountSecurity(rt: AppRuntime): AccountSecurity = rt.api.accountSecurity()
