/*
 * Refreshes the activity snapshot for a guarded account request.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

/** 加载我的活动 */
internal suspend fun AppViewModel.loadActivity(rt: AppRuntime, request: AccountRequestGuard.Request) {
    // Unlike the post lists, this fetches without going through readCommunityCollection.
    refreshAccountSnapshot(rt, request, "activity", _myActivity) { fetchMyActivity(rt) }
}
