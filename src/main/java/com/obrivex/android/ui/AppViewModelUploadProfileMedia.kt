/*
 * Uploads avatar or banner bytes through uploadProfileMediaOutcome and reflects the server's
 * verdict in the cached profile.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ProfileMediaUpdateResult
import com.obrivex.android.runtime.AppRuntime

internal suspend fun AppViewModel.uploadProfileMedia(
    request: AccountRequestGuard.Request,
    rt: AppRuntime,
    kind: String,
    bytes: ByteArray,
    mime: String,
    onDone: (ProfileMediaUpdateResult?, String?) -> Unit
) {
    try {
        // The outcome lambda is built eagerly here and handed to read, unlike the banner path
        // which passes a block.
        request.read(uploadProfileMediaOutcome(rt, kind, bytes, mime, request, this))?.onSuccess { media ->
            profileRevision++
            profileRefreshRequests.invalidate()
            val current = _profile.value
            // Applied media sets bannerUrl when kind is "BANNER" and avatarUrl for any other kind,
            // marking it APPROVED. MANUAL_REVIEW only flags PENDING_REVIEW and keeps the old URL.
            if (media.applied && current?.id == request.accountId) _profile.value = if (kind == "BANNER") _profile.value?.copy(bannerUrl = media.url, profileModerationStatus = "APPROVED") else _profile.value?.copy(avatarUrl = media.url, profileModerationStatus = "APPROVED")
            else if (media.status == "MANUAL_REVIEW" && current?.id == request.accountId) _profile.value = _profile.value?.copy(profileModerationStatus = "PENDING_REVIEW")
            // The stored banner id is cleared on any successful banner result, even one pending
            // review.
            if (kind == "BANNER") AppSettings.clearProfileBannerId()
            onDone(media, null)
        }?.onFailure { onDone(null, it.message ?: "图片上传失败，原图已保留") }
    } finally {
        if (request.isCurrent()) {
            _accountSecurityActionBusy.value = false
            _profileMediaStage.value = null
            refreshProfile()
        }
    }
}
