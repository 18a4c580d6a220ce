/*
 * Fetches the profile through the request guard and stores it only if it is still wanted.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

// 刷新资料
internal suspend fun refreshProfile(
    model: AppViewModel,
    request: AccountRequestGuard.Request,
    rt: AppRuntime,
    initiatingRevision: Long,
) {
    // The result is dropped on a failed read, an id other than the request's account, or a
    // profileRevision that moved since initiatingRevision.
    request.read { fetchProfile(rt) }?.getOrNull()
        ?.takeIf { it.id == request.accountId && initiatingRevision == model.profileRevision }
        ?.let { profile ->
            val existing = model._profile.value
            // Counts already held locally take priority over the fetched ones.
            model._profile.value = profile.copy(
                workCount = existing?.workCount ?: profile.workCount,
                postCount = existing?.postCount ?: profile.postCount,
            )
        }
}
