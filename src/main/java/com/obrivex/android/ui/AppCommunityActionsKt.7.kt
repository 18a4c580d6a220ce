package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Toggles the follow state of a feed author: applies the change locally when
// local content is enabled, and otherwise runs the remote request in the view
// model's scope while guarding against stale account versions.
fun AppViewModel.implToggleFeedAuthorFollow(authorId: String, onDone: (ok: Boolean, isFollowing: Boolean) -> Unit) {
    if (localContentEnabled()) {
        if (authorId.isBlank()) {
            onDone(false, false)
            return
        }
        val current = _authorFollowMap.value[authorId] ?: localData.authorProfile(authorId)
        val next = current.copy(
            followingByMe = !current.followingByMe,
            followsMe = !current.followingByMe && current.followsMe,
        )
        applyLocalAuthorFollow(next)
        onDone(true, next.followingByMe)
        return
    }
    val rt = runtime ?: run {
        onDone(false, false)
        return
    }
    if (!rt.isOnline() || authorId.isBlank()) {
        onDone(false, false)
        return
    }
    val accountVersion = rt.authStore.accountVersion
    val mutationKey = accountVersion to authorId
    // Only one toggle per account version and author may be in flight; a second call fails at
    // once, and the key is freed in finally.
    if (!authorFollowBusy.add(mutationKey)) {
        onDone(false, false)
        return
    }
    authorFollowRevisions[authorId] = (authorFollowRevisions[authorId] ?: 0L) + 1L
    viewModelScope.launch {
        try {
            // After each suspension a changed account version drops the result silently, and
            // onDone is never called.
            if (accountVersion != rt.authStore.accountVersion) return@launch
            val current = _authorFollowMap.value[authorId]
                ?: _authorProfile.value?.takeIf { it.userId == authorId }
                ?: rt.api.socialProfile(authorId)
            if (accountVersion != rt.authStore.accountVersion) return@launch
            // The request direction comes from the cached state, falling back to a fetched
            // profile.
            val profile = if (current.followingByMe) {
                rt.api.unfollowUser(authorId)
            } else {
                rt.api.followUser(authorId)
            }
            if (accountVersion != rt.authStore.accountVersion) return@launch
            authorFollowRevisions[authorId] = (authorFollowRevisions[authorId] ?: 0L) + 1L
            applyRemoteAuthorFollow(rt, profile, accountVersion)
            if (accountVersion == rt.authStore.accountVersion) {
                onDone(true, profile.followingByMe)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled scope is not reported through onDone as a
            // failed toggle.
            throw error
        } catch (error: Exception) {
            if (accountVersion == rt.authStore.accountVersion) {
                onDone(false, false)
            }
        } finally {
            authorFollowBusy.remove(mutationKey)
        }
    }
}
