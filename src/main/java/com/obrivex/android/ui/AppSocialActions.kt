/*
 * Keeps follow state and the paged following/followers/mutual lists of the view model in step,
 * both against a local data set and against the remote API. Every path writes into the shared
 * follow map, the shown author profile and the visible user list. Async work captures the account
 * version, and for lists also a generation counter, before it starts. It drops its results when
 * either value has changed, so late responses cannot overwrite newer state or another account's
 * data.
 */
package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.launch

/**
 * Applies a follow change confirmed remotely, then refetches the user's own profile and social
 * profile. It re-checks the account version after each network call, so an account switch midway
 * stops the remaining steps.
 */
suspend fun AppViewModel.implApplyRemoteAuthorFollow(
    rt: AppRuntime,
    profile: UserSocialProfile,
    version: Long
) {
    if (version != rt.authStore.accountVersion) return
    _authorFollowMap.value = _authorFollowMap.value + (profile.userId to profile)
    if (_authorProfile.value?.userId == profile.userId) {
        _authorProfile.value = profile
    }
    _socialUsers.value = _socialUsers.value.map { item ->
        if (item.userId == profile.userId) profile else item
    }
    // If profileRevision moves while the fetch runs, the fetched profile is thrown away rather
    // than overwriting the newer value.
    val profileRevision = profileRevision
    // A failed call yields null and simply skips the update.
    val myProfile = runCatching { rt.api.fetchProfile() }.getOrNull()
    if (
        myProfile != null &&
        version == rt.authStore.accountVersion &&
        profileRevision == this.profileRevision
    ) {
        _profile.value = myProfile
    }
    if (version != rt.authStore.accountVersion) return
    // Without a non-blank own id there is nothing further to refresh.
    val myId = _profile.value?.id?.takeIf { it.isNotBlank() } ?: return
    val mySocial = runCatching { rt.api.socialProfile(myId) }.getOrNull()
    if (mySocial != null && version == rt.authStore.accountVersion) {
        _mySocialProfile.value = mySocial
    }
    if (version != rt.authStore.accountVersion) return
    // Reloads only when the visible list belongs to the current user and a list kind has been
    // chosen.
    if (socialUsersOwnerId == myId && socialUsersKind.isNotBlank()) {
        loadSocialUsers(socialUsersKind, myId)
    }
}

fun AppViewModel.implLoadSocialUsers(kind: String, userId: String, reset: Boolean = true) {
    if (localAccountContentEnabled()) {
        // Bumping the generation also invalidates any remote page still in flight.
        socialUsersGeneration += 1
        socialUsersKind = kind
        socialUsersOwnerId = userId
        socialUsersCursor = null
        // Entries in the follow map override stored ones, so local toggles show up. An unknown
        // kind keeps every user.
        _socialUsers.value = localData.socialUsers
            .map { _authorFollowMap.value[it.userId] ?: it }
            .filter { item ->
                when (kind) {
                    "following" -> item.followingByMe
                    "followers" -> item.followsMe
                    "mutual" -> item.followingByMe && item.followsMe
                    else -> true
                }
            }
        _socialUsersLoading.value = false
        _socialUsersLoadingMore.value = false
        _socialUsersHasMore.value = false
        _socialUsersError.value = null
        return
    }
    // Without a runtime, the call returns and leaves all list state untouched.
    val dependencies = runtime ?: return
    if (userId.isBlank()) {
        _socialUsers.value = emptyList()
        _socialUsersError.value = null
        _socialUsersHasMore.value = false
        socialUsersCursor = null
        return
    }
    if (reset) {
        // Refreshing the same list keeps the old rows visible until the new page arrives.
        // Switching list or owner clears them at once.
        if (socialUsersKind != kind || socialUsersOwnerId != userId) {
            _socialUsers.value = emptyList()
        }
        socialUsersGeneration += 1
        socialUsersKind = kind
        socialUsersOwnerId = userId
        socialUsersCursor = null
        _socialUsersLoading.value = true
        _socialUsersLoadingMore.value = false
        _socialUsersError.value = null
        _socialUsersHasMore.value = true
    } else {
        // Load-more is ignored after a list switch, while any load runs, or once no pages remain.
        if (
            socialUsersKind != kind ||
            socialUsersOwnerId != userId ||
            _socialUsersLoading.value ||
            _socialUsersLoadingMore.value ||
            !_socialUsersHasMore.value
        ) {
            return
        }
        _socialUsersLoadingMore.value = true
        _socialUsersError.value = null
    }
    // These snapshots let the coroutine detect that a newer request or another account has taken
    // over.
    val generation = socialUsersGeneration
    val cursor = if (reset) null else socialUsersCursor
    val authSession = dependencies.authStore.accountVersion
    // Revisions at request time; a user whose revision differs on arrival was changed locally
    // meanwhile.
    val followSnapshot = authorFollowRevisions.toMap()
    viewModelScope.launch {
        runCatching {
            dependencies.api.stateSync.readConsistent(
                {
                    generation == socialUsersGeneration &&
                        authSession == dependencies.authStore.accountVersion
                }
            ) {
                when (kind) {
                    "following" -> dependencies.api.socialFollowing(userId, cursor)
                    "followers" -> dependencies.api.socialFollowers(userId, cursor)
                    "mutual" -> dependencies.api.socialMutual(userId, cursor)
                    else -> throw IllegalArgumentException("不支持的关系列表")
                }
            }
        }.onSuccess { page ->
            if (generation == socialUsersGeneration && authSession == dependencies.authStore.accountVersion) {
                // Skip entries whose follow state changed locally or is still being applied
                _authorFollowMap.value = _authorFollowMap.value + page.items
                    .filter { profile ->
                        followSnapshot[profile.userId] == authorFollowRevisions[profile.userId] &&
                            (authSession to profile.userId) !in authorFollowBusy
                    }
                    .associateBy { it.userId }
                // Appending drops duplicates: old A,B plus page B,C gives A,B,C.
                val old = if (reset) emptyList() else _socialUsers.value
                val seen = old.mapTo(HashSet()) { it.userId }
                _socialUsers.value = old + page.items.filter { it.userId !in seen }
                socialUsersCursor = page.nextCursor
                // A page reporting hasMore with a null or blank cursor still ends paging.
                _socialUsersHasMore.value = page.hasMore && !page.nextCursor.isNullOrBlank()
                _socialUsersError.value = null
            }
        }.onFailure {
            // Errors check only the generation, not the account version.
            if (generation == socialUsersGeneration) {
                _socialUsersError.value = it.message ?: "关注列表加载失败"
            }
        }
        // Only the current request clears the flags, so a stale one cannot hide a newer load's
        // spinner.
        if (generation == socialUsersGeneration) {
            _socialUsersLoading.value = false
            _socialUsersLoadingMore.value = false
        }
    }
}

fun AppViewModel.implLoadMoreSocialUsers() {
    // Does nothing until some list has been loaded.
    if (socialUsersKind.isBlank() || socialUsersOwnerId.isBlank()) return
    loadSocialUsers(socialUsersKind, socialUsersOwnerId, false)
}

fun AppViewModel.implApplyLocalAuthorFollow(profile: UserSocialProfile) {
    _authorFollowMap.value = _authorFollowMap.value + (profile.userId to profile)
    if (_authorProfile.value?.userId == profile.userId) {
        _authorProfile.value = profile
    }
    // The following list is rebuilt from local data, so an unfollow removes the row and a follow
    // of a locally known user adds it.
    if (socialUsersKind == "following") {
        _socialUsers.value = localData.socialUsers
            .map { _authorFollowMap.value[it.userId] ?: it }
            .filter { it.followingByMe }
    } else {
        _socialUsers.value = _socialUsers.value.map { item ->
            if (item.userId == profile.userId) profile else item
        }
    }
}
