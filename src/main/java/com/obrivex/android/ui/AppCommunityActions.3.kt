package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.isSameCommunityUser
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

fun AppViewModel.implDeleteCommunityPost(postId: String, onDone: (Boolean, String?) -> Unit) {
    val runtime = runtime ?: return onDone(false, "服务尚未准备好")
    if (!runtime.isOnline()) return onDone(false, "请先登录后再删除帖子")
    val target = postId.trim()
    if (target.isEmpty()) return onDone(false, "帖子不存在")
    val selectedPost = _communitySelectedPost.value
    val authorId = _profile.value?.id?.takeIf { it.isNotBlank() }
    // Ownership is checked locally only when this post is the open one and the profile id is
    // known; otherwise the request goes ahead.
    if (selectedPost?.id == target &&
        authorId != null &&
        authorId.isNotBlank() &&
        !isSameCommunityUser(authorId, selectedPost.author.id)
    ) return onDone(false, "只能删除自己发布的帖子")

    val key = "post:$target"
    val generation = runtime.authStore.accountVersion
    // A second delete of the same post while one is running returns here without calling onDone.
    if (!communityDeletionInFlight.add(key)) return
    // Publishes a copied set so observers see a new value.
    _communityDeletionBusy.value = communityDeletionInFlight.toSet()
    viewModelScope.launch {
        try {
            // If the account changed after the tap, the request and every result are dropped for
            // the old account.
            if (generation != runtime.authStore.accountVersion) return@launch
            runCatching { runtime.api.deleteCommunityPost(target) }
                .onSuccess {
                    if (generation != runtime.authStore.accountVersion) return@onSuccess
                    _communityPosts.value = _communityPosts.value.filterNot { it.id == target }
                    _profilePosts.value = _profilePosts.value.filterNot { it.id == target }
                    _profile.value = _profile.value?.let { current ->
                        if (isSameCommunityUser(current.id, selectedPost?.author?.id)) {
                            // Keeps the count from going negative, so 0 stays 0.
                            current.copy(postCount = (current.postCount - 1).coerceAtLeast(0))
                        } else {
                            current
                        }
                    }
                    if (communityOpeningPostId == target) closeCommunityPost()
                    refreshCommunity()
                    onDone(true, null)
                    // The refetched profile is applied only if the account and profileRevision are
                    // unchanged, so it cannot overwrite a newer profile update; a failed fetch is
                    // ignored.
                    val revision = profileRevision
                    runCatching { runtime.api.fetchProfile() }
                        .getOrNull()
                        ?.let { profile ->
                            if (generation == runtime.authStore.accountVersion &&
                                revision == profileRevision
                            ) {
                                _profile.value = profile
                            }
                        }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    if (generation != runtime.authStore.accountVersion) return@onFailure
                    if (!runtime.isOnline()) {
                        _loggedIn.value = false
                    }
                    onDone(false, error.message ?: "帖子删除失败")
                }
        } finally {
            // Only release the in-flight marker if the account has not changed meanwhile.
            if (generation == runtime.authStore.accountVersion) {
                communityDeletionInFlight.remove(key)
                _communityDeletionBusy.value = communityDeletionInFlight.toSet()
            }
        }
    }
}
