package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun AppViewModel.implLoadProfileWorks() {
    if (localAccountContentEnabled()) {
        _profileWorks.value = localData.profileWorks
        _profileWorksError.value = null
        _profileWorksLoading.value = false
        return
    }
    val runtime = runtime ?: return
    val userId = _profile.value?.id?.takeIf { it.isNotBlank() }
    if (!_loggedIn.value || userId == null) {
        // Invalidating here discards responses still in flight after logout.
        profileWorksRequests.invalidate()
        _profileWorks.value = emptyList()
        _profileWorksError.value = null
        _profileWorksLoading.value = false
        return
    }
    val request = profileWorksRequests.begin(runtime.authStore) ?: return
    // A request opened under a different account than the shown profile is dropped, so one user's
    // works never land on another's screen.
    if (request.accountId != userId) return
    viewModelScope.launch {
        // A newer request may have started before this coroutine ran.
        if (!request.isCurrent()) return@launch
        _profileWorksLoading.value = true
        _profileWorksError.value = null
        try {
            request.read { runtime.api.publicAuthorWorks(userId) }
                ?.onSuccess { works ->
                    if (works.isEmpty() && localContentEnabled()) {
                        _profileWorks.value = localData.profileWorks
                        _profileWorksError.value = null
                    } else {
                        _profileWorks.value = works
                    }
                }
                ?.onFailure { error ->
                    if (localContentEnabled()) {
                        _profileWorks.value = localData.profileWorks
                        _profileWorksError.value = null
                    } else {
                        _profileWorksError.value = error.message ?: "作品加载失败"
                    }
                }
        } finally {
            // Only the current request clears the spinner, so a stale one finishing late cannot
            // hide a newer load.
            if (request.isCurrent()) {
                _profileWorksLoading.value = false
            }
        }
    }
}

fun AppViewModel.implLoadProfilePosts(reset: Boolean = true) {
    if (localAccountContentEnabled()) {
        _profilePosts.value = localData.communityPosts
        _profilePostsError.value = null
        _profilePostsLoading.value = false
        _profilePostsLoadingMore.value = false
        _profilePostsHasMore.value = false
        profilePostsCursor = null
        return
    }
    val runtime = runtime ?: return
    val userId = _profile.value?.id?.takeIf { it.isNotBlank() }
    if (!_loggedIn.value || userId == null) {
        _profilePosts.value = emptyList()
        _profilePostsError.value = null
        _profilePostsLoading.value = false
        _profilePostsLoadingMore.value = false
        _profilePostsHasMore.value = false
        profilePostsCursor = null
        return
    }
    if (reset) {
        profilePostsGeneration += 1
        _profilePosts.value = emptyList()
        _profilePostsLoading.value = true
        _profilePostsLoadingMore.value = false
        _profilePostsError.value = null
        _profilePostsHasMore.value = true
        profilePostsCursor = null
    } else {
        // Load-more is ignored while any load runs or when nothing remains.
        if (_profilePostsLoading.value || _profilePostsLoadingMore.value || !_profilePostsHasMore.value) return
        _profilePostsLoadingMore.value = true
        _profilePostsError.value = null
    }
    // Responses from an older generation (superseded by a reset) are ignored.
    val generation = profilePostsGeneration
    val cursor = if (reset) null else profilePostsCursor
    viewModelScope.launch {
        runCatching { readCommunityProfilePage { runtime.api.profilePosts(userId, cursor) } }
            .onSuccess { page ->
                if (generation == profilePostsGeneration) {
                    val posts = if (reset) emptyList() else _profilePosts.value
                    val existingIds = posts.mapTo(HashSet()) { it.id }
                    // Pages can overlap, so items already listed are skipped: existing {a, b} plus
                    // page {b, c} gives {a, b, c}.
                    _profilePosts.value = posts + page.items.filter { it.id !in existingIds }
                    profilePostsCursor = page.nextCursor
                    // Without a usable cursor there is nothing to continue from, so paging stops
                    // even if the server says more exist.
                    _profilePostsHasMore.value = page.hasMore && !page.nextCursor.isNullOrBlank()
                    _profilePostsError.value = null
                }
            }
            .onFailure { error ->
                if (generation == profilePostsGeneration) {
                    _profilePostsError.value = error.message ?: "帖子加载失败"
                }
            }
        // Only the current generation clears the flags; a superseded run must not end the newer
        // run's loading state.
        if (generation == profilePostsGeneration) {
            _profilePostsLoading.value = false
            _profilePostsLoadingMore.value = false
        }
    }
}
