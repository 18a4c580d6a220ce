package com.obrivex.android.ui

import com.obrivex.android.platform.syncStartupLegalConsent
import com.obrivex.android.runtime.AppRuntime

// 协议同意状态
internal suspend fun loadLegalConsentStatus(
    request: AccountRequestGuard.Request,
    rt: AppRuntime,
) = syncStartupLegalConsent(
    accountId = request.accountId,
    status = rt.api.legalConsentStatus(),
    isCurrent = { request.isCurrent() },
    accept = { keys -> acceptLegalConsents(keys, rt) },
)
