/*
 * Toggles a comment's like on the server and writes the confirmed result into the community
 * comment list and into every bullet list that holds that comment. If the request fails while the
 * account is unchanged, the result is unknown. It then reloads the selected post's comments and
 * each bullet key whose list contains the comment.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.likePublicComment(
    version: Long,
    rt: AppRuntime,
    id: String,
    liked: Boolean,
) {
    try {
        // 账号版本已变化（登出或切换账号）时不再发出请求，也不写入确认结果。
        if (version != rt.authStore.accountVersion) return
        // Sends the inverse of liked. The reply pair is read as likedByMe and then likeCount,
        // matching the parameter order of likePublicCommentApply.
        val confirmation = communityRequest(true) { api -> api.toggleCommentLike(id, !liked) }
        if (version != rt.authStore.accountVersion) return
        commentLikeUpdates.confirm(id, confirmation.first, confirmation.second)
        likePublicCommentApply(id, confirmation.first, confirmation.second)
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the generic handler below does not turn it into a reload and
        // a failure toast.
        throw cause
    } catch (exception: Exception) {
        if (version == rt.authStore.accountVersion) {
            // 结果未确认：重新加载包含该评论的评论列表和弹幕。
            _communitySelectedPost.value?.id?.let { loadCommunityComments(it, reset = true) }
            _bullets.value.filterValues { comments -> comments.any { it.id == id } }.keys.forEach {
                loadBullets(it, force = true)
            }
            showToast(exception.message ?: "评论点赞结果尚未确认，请刷新")
        }
    } finally {
        // The busy flag is cleared only for the same account. After a switch, this state belongs
        // to another session.
        if (version == rt.authStore.accountVersion) _commentLikesBusy.value = _commentLikesBusy.value - id
    }
}

/** Writes a comment's confirmed like state into both the community comment list and the bullet comments. */
internal fun AppViewModel.likePublicCommentApply(id: String, likedByMe: Boolean, likeCount: Long) {
    _communityComments.value = _communityComments.value.map { comment ->
        if (comment.id == id) comment.copy(likeCount = likeCount, likedByMe = likedByMe) else comment
    }
    _bullets.value = _bullets.value.mapValues { (_, comments) ->
        comments.map { comment ->
            if (comment.id == id) comment.copy(likeCount = likeCount, likedByMe = likedByMe) else comment
        }
    }
}
