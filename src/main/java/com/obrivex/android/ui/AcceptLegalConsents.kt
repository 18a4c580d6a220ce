package com.obrivex.android.ui

import com.obrivex.android.platform.LegalConsentStatus
import com.obrivex.android.runtime.AppRuntime

/** Accepts the given legal consents and returns the resulting status. */
internal suspend fun acceptRequiredLegalConsents(rt: AppRuntime, ids: List<String>): LegalConsentStatus {
    // The status comes straight from the API call, without local changes.
    return rt.api.acceptLegalConsents(ids)
}

// 接受协议
internal suspend fun acceptLegalConsents(
    documentKeys: List<String>,
    rt: AppRuntime,
): LegalConsentStatus = rt.api.acceptLegalConsents(documentKeys)
