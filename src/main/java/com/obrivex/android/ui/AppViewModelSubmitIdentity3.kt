/*
 * Forwards the identity submission to the runtime API unchanged and returns its verification.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.IdentityVerification
import com.obrivex.android.runtime.AppRuntime

/**
 * The consent flag passes through as given, with no checks here.
 */
private suspend fun submitIdentity(rt: AppRuntime, cleanName: String, cleanNumber: String, explicitConsent: Boolean): IdentityVerification =
    rt.api.submitIdentity(cleanName, cleanNumber, explicitConsent)
