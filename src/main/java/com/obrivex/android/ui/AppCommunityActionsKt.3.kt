package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.CommunityAuthor
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.isSameCommunityUser
import com.obrivex.android.platform.nowEpochMillis
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.launch

// Submits a comment: when local content is enabled it is applied to the local
// state right away, otherwise it is sent to the platform API and the result is
// reconciled with the current state.
fun AppViewModel.implSubmitCommunityComment(
    postId: String,
    content: String,
    parentId: String?,
    idempotencyKey: String,
    onDone: (CommunitySubmission?, String?) -> Unit,
    images: List<String>,
    mentionIds: List<String>
) {
    if (localContentEnabled()) {
        val normalizedContent = content.trim()
        val validationError = when {
            postId.isBlank() -> "帖子不存在"
            normalizedContent.isEmpty() && images.isEmpty() -> "请输入评论内容"
            normalizedContent.length > 1000 -> "评论最多 1,000 字"
            else -> null
        }
        if (validationError != null) {
            onDone(null, validationError)
            return
        }
        if (_communitySubmitting.value) {
            onDone(null, "内容正在提交，请稍等")
            return
        }
        _communitySubmitting.value = true
        val currentComments = designCommunityComments(postId)
        // An unknown parentId gives a null parent, so the comment becomes top-level with empty
        // parentId and rootId.
        val parentComment = parentId?.let { id -> currentComments.firstOrNull { it.id == id } }
        val user = _profile.value ?: localData.profile
        // Id looks like "local-comment-<millis>-<n>" with n in 1000..9998. rootId is the parent's
        // rootId, or the parent's id when that is blank.
        val comment = CommunityComment(
            id = "local-comment-${nowEpochMillis()}-${Random.nextInt(1000, 9999)}",
            content = normalizedContent,
            author = CommunityAuthor(user.id.toString(), user.nickname, user.avatarUrl),
            status = CommunityModerationStatus.PUBLISHED,
            createdAt = "刚刚",
            parentId = parentComment?.id.orEmpty(),
            rootId = parentComment?.let { parent -> parent.rootId?.ifBlank { parent.id } }.orEmpty(),
            replyToNickname = parentComment?.author?.nickname.orEmpty(),
            mineDeletable = true,
            isAuthor = isSameCommunityUser(user.id.toString(), _communitySelectedPost.value?.author?.id),
            images = images
        )
        // Newest first; the store and the visible list get the same list.
        val nextComments = listOf(comment) + currentComments
        designCommunityCommentStore[postId] = nextComments
        _communityComments.value = nextComments
        _communitySelectedPost.value = _communitySelectedPost.value?.let {
            if (it.id == postId) it.copy(commentCount = it.commentCount + 1) else it
        }
        _communityPosts.value = _communityPosts.value.map { if (it.id == postId) it.copy(commentCount = it.commentCount + 1) else it }
        _profilePosts.value = _profilePosts.value.map { if (it.id == postId) it.copy(commentCount = it.commentCount + 1) else it }
        val submission = CommunitySubmission(comment.id, CommunityModerationStatus.PUBLISHED)
        _communityLastSubmission.value = submission
        _communitySubmissionError.value = null
        _communitySubmitting.value = false
        onDone(submission, null)
        return
    }
    val runtime = this.runtime
    if (runtime == null) {
        onDone(null, "服务尚未准备好")
        return
    }
    if (!runtime.isOnline()) {
        onDone(null, "请先登录后再评论")
        return
    }
    val normalizedContent = content.trim()
    val validationError = when {
        postId.isBlank() -> "帖子不存在"
        normalizedContent.isEmpty() && images.isEmpty() -> "请输入评论内容"
        normalizedContent.length > 1000 -> "评论最多 1,000 字"
        else -> null
    }
    if (validationError != null) {
        onDone(null, validationError)
        return
    }
    if (_communitySubmitting.value) {
        onDone(null, "内容正在提交，请稍候")
        return
    }
    val accountVersion = runtime.authStore.accountVersion
    val pageGeneration = communityNavigationGeneration
    // Bumped before launching so any earlier in-flight submission sees a mismatch and discards its
    // result.
    communitySubmissionGeneration += 1L
    val submissionGeneration = communitySubmissionGeneration
    _communitySubmitting.value = true
    _communityLastSubmission.value = null
    _communitySubmissionError.value = null
    viewModelScope.launch {
        try {
            // An account switch before the request skips it; the finally block then leaves the
            // flag alone because the versions differ.
            if (accountVersion != runtime.authStore.accountVersion) return@launch
            // A blank parentId is sent as null, which makes a top-level comment.
            runCatching { runtime.api.createCommunityComment(postId, normalizedContent, idempotencyKey, parentId?.takeIf { it.isNotBlank() }, images, mentionIds) }
                .onSuccess { submission ->
                    if (accountVersion != runtime.authStore.accountVersion ||
                        submissionGeneration != communitySubmissionGeneration ||
                        communityOpeningPostId != postId ||
                        pageGeneration != communityNavigationGeneration
                    ) return@launch
                    _communityLastSubmission.value = submission
                    // Only published comments are reloaded; one held for moderation changes
                    // nothing in the list or the counts.
                    if (submission.status == CommunityModerationStatus.PUBLISHED) {
                        loadCommunityComments(postId, true)
                        refreshCommunityPostSnapshot(postId)
                    }
                    onDone(submission, null)
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // Results are dropped, and onDone is never called, if the account, the
                    // submission, the opened post or the page navigation changed since launch.
                    if (accountVersion != runtime.authStore.accountVersion ||
                        submissionGeneration != communitySubmissionGeneration ||
                        communityOpeningPostId != postId ||
                        pageGeneration != communityNavigationGeneration
                    ) return@launch
                    // A failure seen while offline is treated as a lost session.
                    if (!runtime.isOnline()) _loggedIn.value = false
                    val message = error.message ?: "评论提交失败"
                    _communitySubmissionError.value = message
                    onDone(null, message)
                }
        } finally {
            // Only the submission that still owns the flag may clear it. A newer submission or an
            // account change has taken ownership, so the flag is left for that one to reset.
            if (accountVersion == runtime.authStore.accountVersion && submissionGeneration == communitySubmissionGeneration) {
                _communitySubmitting.value = false
            }
        }
    }
}
