/*
 * Saves account preferences through the request guard, then stores the returned profile and
 * reports the outcome to onDone.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal suspend fun AppViewModel.updateAccountPreferencesResult(
    request: AccountRequestGuard.Request,
    rt: AppRuntime,
    personalizedRecommendations: Boolean,
    directMessagePolicy: String,
    onDone: (Boolean, String) -> Unit,
) {
    // If request.read yields null, the function returns without calling onDone.
    val result = request.read { rt.api.updateAccountPreferences(!personalizedRecommendations, directMessagePolicy) }
        ?: return
    result
        .onSuccess { profile ->
            if (profile.id != request.accountId) {
                onDone(false, "账号信息不一致，请刷新重试")
                return
            }
            // Bumping profileRevision makes an in-flight refresh in updateProfileResult discard
            // its fetched profile.
            profileRevision++
            _profile.value = profile
            onDone(true, "账号偏好已同步到网页版和 APP")
        }
        .onFailure { onDone(false, it.message ?: "账号偏好保存失败") }
}
