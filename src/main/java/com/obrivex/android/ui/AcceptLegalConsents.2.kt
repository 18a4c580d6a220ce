package com.obrivex.android.ui

import com.obrivex.android.platform.LegalConsentStatus
import com.obrivex.android.runtime.AppRuntime

// 接受协议
internal suspend fun acceptLegalConsents(
    documentKeys: List<String>,
    rt: AppRuntime,
): LegalConsentStatus = rt.api.acceptLegalConsents(documentKeys)
