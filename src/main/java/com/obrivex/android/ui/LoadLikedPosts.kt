/*
 * Refreshes the liked-posts snapshot for a guarded account request.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

/** 加载我赞过的帖子 */
internal suspend fun AppViewModel.loadLikedPosts(rt: AppRuntime, request: AccountRequestGuard.Request) {
    // Reads through readLikedPosts and uses the key "likedPosts".
    refreshAccountSnapshot(rt, request, "likedPosts", _myLikedPosts) { readLikedPosts(rt) }
}
