package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ProfilePage
import com.obrivex.android.platform.UserSocialProfile
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal fun AppViewModel.implSearchStore(q: String) {
    // Bumping the generation makes any in-flight search stale before state is reset.
    searchGeneration += 1
    val generation = searchGeneration
    _searchResults.value = emptyList()
    _searchError.value = null
    _searchLoading.value = false
    if (q.isBlank()) return
    val runtime = this@implSearchStore.runtime ?: run {
        _searchError.value = "服务尚未就绪，请稍后重试"; return
    }
    _searchLoading.value = true
    viewModelScope.launch {
        val result = runCatching {
            readWorkMetrics { runtime.api.searchStore(q) }
        }
        // A newer search has started; drop this outcome.
        if (generation != searchGeneration) return@launch
        _searchResults.value = result.getOrDefault(emptyList())
        // Uses a generic message when the exception carries none.
        _searchError.value = result.exceptionOrNull()?.message ?: result.exceptionOrNull()?.let { "搜索失败，请稍后重试" }
        _searchLoading.value = false
    }
}

internal suspend fun AppViewModel.implFollowingAuthors(): List<UserSocialProfile> {
    val runtime = checkNotNull(this.runtime) { "应用尚未初始化" }
    val selfId = _profile.value?.id
        ?.takeIf { it.isNotBlank() }
        ?: error("请先登录")
    val accountVersion = runtime.authStore.accountVersion
    val revisionsAtStart = authorFollowRevisions.toMap()
    val stable = runtime.api.stateSync.read()
    val profiles = mutableListOf<UserSocialProfile>()
    var cursor: String? = null
    do {
        val page = runtime.api.socialFollowing(userId = selfId, cursor = cursor, size = 50)
        // Aborts if the account changed mid-paging, so results are not written into another
        // session.
        if (accountVersion != runtime.authStore.accountVersion) throw CancellationException("登录会话已变更")
        // Skips authors whose follow state changed since the snapshot or has a pending update, so
        // fresher local state is not overwritten.
        if (stable()) _authorFollowMap.value = _authorFollowMap.value + page.items
            .filter { revisionsAtStart[it.userId] == authorFollowRevisions[it.userId] }
            .filterNot { (accountVersion to it.userId) in authorFollowBusy }
            .associateBy { it.userId }
        profiles.addAll(page.items)
        val nextCursor = page.nextCursor?.ifBlank { null }
        // Stops paging when more pages are claimed but the cursor is missing or unchanged, so a
        // repeated page cannot loop forever.
        check(!page.hasMore || (nextCursor != null && nextCursor != cursor)) { "关注列表分页异常，请重试" }
        cursor = nextCursor.takeIf { page.hasMore }
    } while (cursor != null)
    // Keeps the first entry when pages overlap.
    return profiles.distinctBy { it.userId }
}

internal suspend fun AppViewModel.implFollowingWorks(
    authorId: String,
    page: Int,
): ProfilePage<AppListing> {
    val runtime = checkNotNull(this.runtime) { "应用尚未初始化" }
    var remote: ProfilePage<AppListing>? = null
    val displayItems = readWorkMetrics {
        runtime.api.followingWorks(page = page, authorId = authorId).also { remote = it }.items
    }
    val response = checkNotNull(remote)
    return response.copy(items = displayItems)
}
