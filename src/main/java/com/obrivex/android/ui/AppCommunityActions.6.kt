package com.obrivex.android.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

// This file holds part of the author-follow handling of AppViewModel: the refresh
// of one author's follow state, which loads the social profile and publishes it
// only when the cached read is still current.
suspend fun AppViewModel.implRefreshAuthorFollow(authorId: String, refresh: Boolean = false) {
    val actions = runtime ?: return
    if (authorId.isBlank() || !actions.isOnline()) return
    val accountVersion = actions.authStore.accountVersion
    val accountAuthorKey = accountVersion to authorId
    if (!refresh && _authorFollowMap.value.containsKey(authorId)) return
    if (accountAuthorKey in authorFollowBusy || !authorFollowLoads.add(accountAuthorKey)) return
    val expectedRevision = authorFollowRevisions[authorId] ?: 0L
    // Each read bumps this author's token, so a result is published only if no newer read started
    // meanwhile.
    val stateSyncToken = (authorFollowReads[authorId] ?: 0L) + 1L
    authorFollowReads[authorId] = stateSyncToken
    val stateSync = actions.api.stateSync.read()
    try {
        val freshProfile = actions.api.socialProfile(authorId)
        coroutineContext.ensureActive()
        if (!stateSync()) return
        // Drop the result if the account, the follow revision or the busy state changed while the
        // profile loaded.
        val currentProfileState = authorFollowReads[authorId] ?: return
        if (currentProfileState != stateSyncToken ||
            accountVersion != actions.authStore.accountVersion ||
            expectedRevision != (authorFollowRevisions[authorId] ?: 0L) ||
            accountAuthorKey in authorFollowBusy) return
        _authorFollowMap.value = _authorFollowMap.value + (authorId to freshProfile)
        if (_authorProfile.value?.userId == authorId) {
            _authorProfile.value = freshProfile
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so the catch-all below never swallows coroutine cancellation.
        throw cancellation
    } catch (_: Exception) {
        return
    } finally {
        // Runs on every exit, including early returns, so a later refresh can load again.
        authorFollowLoads.remove(accountAuthorKey)
    }
}
