package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun AppViewModel.implLoadAuthorApps(authorId: String) {
    // Bumping the generation, even for a blank id, makes any in-flight load for an earlier request
    // discard its results.
    authorAppsGeneration += 1
    val generation = authorAppsGeneration
    if (authorId.isBlank()) {
        _authorApps.value = emptyList()
        _authorProfile.value = null
        _authorAppsLoading.value = false
        _authorAppsError.value = null
        return
    }
    if (localContentEnabled()) {
        val cachedProfile = _authorFollowMap.value[authorId]
        val localProfile = localData.authorProfile(authorId)
        // The cached entry wins so an earlier local toggle is kept.
        val profile = cachedProfile ?: localProfile
        _authorProfile.value = profile
        _authorApps.value = localData.authorListings(authorId)
        _authorAppsLoading.value = false
        _authorAppsError.value = null
        _authorFollowMap.value = _authorFollowMap.value + (authorId to profile)
        return
    }
    val runtime = this.runtime ?: run {
        _authorApps.value = emptyList()
        _authorProfile.value = null
        _authorAppsLoading.value = false
        _authorAppsError.value = "应用尚未初始化"
        return
    }
    // Cleared first so the previous author's listings never show under this author.
    _authorApps.value = emptyList()
    _authorProfile.value = _authorFollowMap.value[authorId]
    _authorAppsLoading.value = true
    _authorAppsError.value = null
    val accountVersion = runtime.authStore.accountVersion
    val followRevisionAtLoad = authorFollowRevisions[authorId] ?: 0L
    viewModelScope.launch {
        val fetchedProfile = runCatching { runtime.api.socialProfile(authorId) }.getOrNull()
        // Results are dropped once the account or the requested author has changed.
        if (accountVersion != runtime.authStore.accountVersion || generation != authorAppsGeneration) return@launch
        val currentRevision = authorFollowRevisions[authorId] ?: 0L
        // A fetched profile is cached only if no follow toggle landed or is still in flight since
        // the load began, so server data cannot undo a newer local toggle.
        if (currentRevision == followRevisionAtLoad &&
            !authorFollowBusy.contains(accountVersion to authorId) &&
            fetchedProfile != null
        ) {
            _authorFollowMap.value = _authorFollowMap.value + (authorId to fetchedProfile)
        }
        _authorProfile.value = _authorFollowMap.value[authorId] ?: fetchedProfile
        runCatching {
            readWorkMetrics { runtime.api.publicAuthorWorks(authorId) }
        }.also { result ->
            if (generation == authorAppsGeneration && accountVersion == runtime.authStore.accountVersion) {
                result.onSuccess {
                    _authorApps.value = it
                    _authorAppsError.value = null
                }.onFailure { error ->
                    _authorAppsError.value = error.message?.takeIf { it.isNotBlank() } ?: "创作者作品加载失败"
                }
                // Loading is cleared only for the current request, so a stale load cannot end a
                // newer load's spinner.
                _authorAppsLoading.value = false
            }
        }
    }
}

fun AppViewModel.implToggleAuthorFollow(authorId: String, onDone: (Boolean, Boolean) -> Unit = { _, _ -> }) {
    if (localContentEnabled()) {
        if (authorId.isBlank()) {
            onDone(false, false)
            return
        }
        val current = _authorFollowMap.value[authorId] ?: localData.authorProfile(authorId)
        val updated = current.copy(
            followingByMe = !current.followingByMe,
            mutual = !current.followingByMe && current.followsMe
        )
        applyLocalAuthorFollow(updated)
        onDone(true, updated.followingByMe)
        return
    }
    toggleFeedAuthorFollow(authorId, onDone)
}

fun AppViewModel.implLoadAuthorFollow(authorId: String) {
    if (localContentEnabled()) {
        if (authorId.isNotBlank() && !_authorFollowMap.value.containsKey(authorId)) {
            _authorFollowMap.value = _authorFollowMap.value + (authorId to localData.authorProfile(authorId))
        }
        return
    }
    val runtime = this.runtime ?: return
    val accountVersion = runtime.authStore.accountVersion
    viewModelScope.launch {
        if (accountVersion == runtime.authStore.accountVersion) {
            implRefreshAuthorFollow(authorId)
        }
    }
}
