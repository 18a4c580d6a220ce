/*
 * Uploads an official banner for the request's account and applies the accepted URL to the cached
 * profile. onDone receives either the result or an error message, and cleanup runs only while the
 * request is still current.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ProfileMediaUpdateResult
import com.obrivex.android.runtime.AppRuntime

internal suspend fun AppViewModel.uploadOfficialProfileBanner(
    request: AccountRequestGuard.Request,
    rt: AppRuntime,
    banner: OfficialProfileBanner,
    onDone: (ProfileMediaUpdateResult?, String?) -> Unit
) {
    try {
        // If read yields null, neither callback runs and onDone is never called.
        request.read { uploadOfficialProfileBannerOutcome(rt, banner) }?.onSuccess { accepted ->
            profileRevision++
            profileRefreshRequests.invalidate()
            val current = _profile.value
            // The cached profile is patched only if it still belongs to the requesting account.
            if (current?.id == request.accountId) {
                _profile.value = _profile.value?.copy(bannerUrl = accepted.url)
            }
            AppSettings.clearProfileBannerId()
            onDone(accepted, null)
        }?.onFailure { error ->
            onDone(null, error.message ?: "官方背景设置失败，原图已保留")
        }
    } finally {
        // A stale request leaves the busy flag, stage and profile refresh to the newer request.
        if (request.isCurrent()) {
            _accountSecurityActionBusy.value = false
            _profileMediaStage.value = null
            refreshProfile()
        }
    }
}
