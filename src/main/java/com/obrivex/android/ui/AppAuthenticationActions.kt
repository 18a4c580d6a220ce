package com.obrivex.android.ui

import com.obrivex.android.platform.LegalConsentStatus
import com.obrivex.android.platform.syncStartupLegalConsent
import com.obrivex.android.runtime.AppRuntime

internal suspend fun AppViewModel.loadAccountSnapshot(
    request: AccountRequestGuard.Request,
    rt: AppRuntime
) {
    // Captured before the fetch so a concurrent edit can be detected afterwards.
    val profileRevision = profileRevision
    // A null result from read means the request is no longer current, so the refresh stops.
    val profile = (request.read { rt.api.fetchProfile() } ?: return).getOrNull()
    profile?.let { result ->
        if (result.id != request.accountId) return
        // Applies the fetched profile only if no local profile edit happened during the fetch and
        // no media stage is pending.
        if (profileRevision == this.profileRevision && _profileMediaStage.value == null) {
            _profile.value = result
        }
    }
    (request.read { rt.api.accountSecurity() } ?: return).getOrNull()?.let { result -> _accountSecurity.value = result }
    if (profile != null) {
        loadProfileWorks()
    }
    (request.read { rt.api.fetchBalance() } ?: return).getOrNull()?.let { result -> _balance.value = result }
    (request.read { rt.api.fetchUsage() } ?: return).getOrNull()?.let { result -> _usage.value = result }
    // Unlike the fields above, a failed fetch clears the social profile instead of keeping the old
    // value.
    _mySocialProfile.value = (request.read { rt.api.socialProfile(request.accountId) } ?: return).getOrNull()
}

internal suspend fun syncCurrentAppLegalConsent(
    request: AccountRequestGuard.Request,
    rt: AppRuntime
): LegalConsentStatus {
    val accountId = request.accountId
    val status = rt.api.legalConsentStatus()
    return syncStartupLegalConsent(
        accountId,
        status,
        isCurrent = request::isCurrent
    ) { consents -> rt.api.acceptLegalConsents(consents) }
}
