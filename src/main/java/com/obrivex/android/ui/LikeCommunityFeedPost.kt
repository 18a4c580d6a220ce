/*
 * Toggles the current account's like on a community feed post and commits the server's reply. The
 * caller passes the account version it captured, and nothing is sent or written if that version
 * has changed since. The finally block clears the operation key and the post's busy flag only
 * while the account is unchanged.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.likeCommunityFeedPost(
    version: Long,
    rt: AppRuntime,
    postId: String,
    operationKey: String,
    post: CommunityPostSummary,
) {
    try {
        // 账号版本已变化（登出或切换账号）时不再发出请求，也不提交结果。
        if (version != rt.authStore.accountVersion) return
        // Asks for the opposite of the post's current state. A null likedByMe counts as not liked,
        // so the request sends true.
        val update = communityRequest(true) { api ->
            api.toggleCommunityInteraction(postId, CommunityInteractionKind.LIKE, post.likedByMe != true)
        }
        if (version != rt.authStore.accountVersion) return
        commitCommunityInteraction(postId, update)
    } catch (cause: CancellationException) {
        throw cause
    } catch (exception: Exception) {
        if (version == rt.authStore.accountVersion) showToast(exception.message ?: "点赞失败，请刷新后重试")
    } finally {
        if (version == rt.authStore.accountVersion) {
            communityInteractionInFlight.remove(operationKey)
            _communityPostLikesBusy.value = _communityPostLikesBusy.value - postId
        }
    }
}
