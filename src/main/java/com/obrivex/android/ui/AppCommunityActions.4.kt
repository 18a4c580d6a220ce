package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.communityCommentIdsRemovedByDelete
import com.obrivex.android.platform.isSameCommunityUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Deletes a community comment: updates the local lists when content is local,
// otherwise asks the platform and then refreshes the affected views.
@Suppress("TooGenericExceptionCaught")
internal fun AppViewModel.implDeleteCommunityComment(
    postId: String,
    commentId: String,
    onDone: (Boolean, String?) -> Unit
) {
    if (localContentEnabled()) {
        val normalizedPostId = postId.trim()
        val normalizedCommentId = commentId.trim()
        if (normalizedPostId.isEmpty() || normalizedCommentId.isEmpty()) {
            onDone(false, "评论不存在")
            return
        }

        val currentComments = designCommunityComments(normalizedPostId)
        val targetComment = currentComments.firstOrNull { it.id == normalizedCommentId }
        if (targetComment == null) {
            onDone(false, "评论不存在")
            return
        }
        if (!targetComment.mineDeletable) {
            onDone(false, "只能删除自己发布的评论")
            return
        }

        val removedIds = communityCommentIdsRemovedByDelete(currentComments, normalizedCommentId)
        val updatedComments = currentComments.filterNot { it.id in removedIds }
        // The post's count always drops by at least one, even if the helper reports no removed
        // ids; with 3 removed ids, a count of 10 becomes 7.
        val deletedCount = removedIds.size.toLong().coerceAtLeast(1L)
        designCommunityCommentStore[normalizedPostId] = updatedComments
        _communityComments.value = updatedComments
        _communitySelectedPost.value = _communitySelectedPost.value?.let { post ->
            if (post.id == normalizedPostId) {
                // Clamped so the count never goes below zero.
                post.copy(commentCount = (post.commentCount - deletedCount).coerceAtLeast(0L))
            } else {
                post
            }
        }
        _communityPosts.value = _communityPosts.value.map { post ->
            if (post.id == normalizedPostId) {
                post.copy(commentCount = (post.commentCount - deletedCount).coerceAtLeast(0L))
            } else post
        }
        _profilePosts.value = _profilePosts.value.map { post ->
            if (post.id == normalizedPostId) {
                post.copy(commentCount = (post.commentCount - deletedCount).coerceAtLeast(0L))
            } else post
        }
        onDone(true, null)
        return
    }
    val rt = runtime ?: run {
        onDone(false, "服务尚未准备好")
        return
    }
    if (!rt.isOnline()) {
        onDone(false, "请先登录后再删除评论")
        return
    }
    val normalizedPostId = postId.trim()
    val normalizedCommentId = commentId.trim()
    if (normalizedPostId.isEmpty() || normalizedCommentId.isEmpty()) {
        onDone(false, "评论不存在")
        return
    }
    val commentToDelete = _communityComments.value.firstOrNull { it.id == normalizedCommentId }
    val currentActorId = _profile.value?.id?.ifBlank { null }
    // Ownership is checked here only when the comment is loaded and the profile id is known;
    // otherwise the server decides.
    if (commentToDelete != null &&
        !currentActorId.isNullOrBlank() &&
        !isSameCommunityUser(currentActorId, commentToDelete.author.id)
    ) {
        onDone(false, "只能删除自己发布的评论")
        return
    }
    val deletionKey = "comment:$normalizedCommentId"
    val accountVersion = rt.authStore.accountVersion
    val navigationGeneration = communityNavigationGeneration
    // A second delete of the same comment while one is running returns without calling onDone.
    if (!communityDeletionInFlight.add(deletionKey)) return
    _communityDeletionBusy.value = communityDeletionInFlight.toSet()
    viewModelScope.launch {
        try {
        // Results are dropped if the account changed while the request was running.
        if (accountVersion != rt.authStore.accountVersion) return@launch
        runCatching { rt.api.deleteCommunityComment(normalizedCommentId) }
            .onSuccess {
                if (accountVersion != rt.authStore.accountVersion) return@launch
                // If the user opened another post or navigated since the request began, the whole
                // community view is refreshed instead of patching this comment list.
                if (communityOpeningPostId != normalizedPostId ||
                    navigationGeneration != communityNavigationGeneration
                ) {
                    refreshCommunity()
                    return@launch
                }
                val currentComments = _communityComments.value
                val removedIds = communityCommentIdsRemovedByDelete(currentComments, normalizedCommentId)
                _communityComments.value = currentComments.filterNot { it.id in removedIds }
                if (communityOpeningPostId == normalizedPostId) {
                    loadCommunityComments(normalizedPostId, true)
                    refreshCommunityPostSnapshot(normalizedPostId)
                }
                onDone(true, null)
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                // Stale failures are dropped, and onDone is not called.
                if (accountVersion != rt.authStore.accountVersion ||
                    navigationGeneration != communityNavigationGeneration
                ) {
                    return@launch
                }
                if (!rt.isOnline()) {
                    // A failure that left the runtime offline also marks the session as logged
                    // out.
                    _loggedIn.value = false
                }
                onDone(false, error.message ?: "评论删除失败")
        }
        } finally {
            // Busy state is cleared only if the account is unchanged; otherwise the key stays in
            // the in-flight set.
            if (accountVersion == rt.authStore.accountVersion) {
                communityDeletionInFlight.remove(deletionKey)
                _communityDeletionBusy.value = communityDeletionInFlight.toSet()
            }
        }
    }
}
