/*
 * Saves profile text, then refetches the profile and applies it only if it is still current. Once
 * the save succeeds, success is reported either way.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal suspend fun AppViewModel.updateProfileResult(
    request: AccountRequestGuard.Request,
    rt: AppRuntime,
    cleanUsername: String,
    cleanNickname: String,
    cleanBio: String,
    onDone: (Boolean, String) -> Unit,
) {
    // If request.read yields null, the function returns without calling onDone.
    val saveResult = request.read { rt.api.updateProfileText(cleanUsername, cleanNickname, cleanBio) } ?: return
    val saved = saveResult.getOrElse {
        onDone(false, it.message ?: "资料保存失败")
        return
    }
    profileRevision++
    val revision = profileRevision
    val fetched = request.read { rt.api.fetchProfile() } ?: return
    // A failed refetch still reports success, because the save already went through.
    val updated = fetched.getOrNull()
    // Only apply the refreshed profile if it belongs to the same account and no newer update happened meanwhile.
    val fresh = updated?.takeIf { it.id == request.accountId && revision == profileRevision }
    if (fresh != null) _profile.value = fresh
    onDone(
        true,
        if (saved == "PENDING_REVIEW") "资料已提交审核，通过后将展示在公开主页" else "公开资料已通过审核并保存"
    )
}
