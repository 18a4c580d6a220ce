/*
 * Refreshes the favorite-posts snapshot for a guarded account request.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

/** 加载我收藏的帖子 */
internal suspend fun AppViewModel.loadFavoritePosts(rt: AppRuntime, request: AccountRequestGuard.Request) {
    // Reads through readFavoritePosts rather than calling the bare API fetch.
    refreshAccountSnapshot(rt, request, "favoritePosts", _myFavoritePosts) { readFavoritePosts(rt) }
}
