package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.CommunityInteractionKind
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Flips a like or favorite on a community post. With local content enabled the
// change is applied to the selected post and its list entries right away;
// otherwise it is sent to the platform in the background.
fun AppViewModel.implToggleCommunityPostInteraction(
    postId: String,
    kind: CommunityInteractionKind,
    onDone: (Boolean, Boolean, String?) -> Unit,
) {
    if (localContentEnabled()) {
        // 本地模式：按当前帖子状态推导目标态并直接更新
        val current = (_communitySelectedPost.value?.takeIf { it.id == postId }
            ?: designCommunityPost(postId))
            ?: return onDone(false, false, "帖子不存在")
        val nextActive = when (kind) {
            CommunityInteractionKind.LIKE -> !current.liked
            CommunityInteractionKind.FAVORITE -> !current.favorited
        }
        val delta = if (nextActive) 1 else -1
        val updatedPost = when (kind) {
            CommunityInteractionKind.LIKE -> current.copy(
                liked = nextActive,
                likeCount = (current.likeCount + delta).coerceAtLeast(0L),
            )
            CommunityInteractionKind.FAVORITE -> current.copy(
                favorited = nextActive,
                favoriteCount = (current.favoriteCount + delta).coerceAtLeast(0L),
            )
        }
        _communitySelectedPost.value = updatedPost
        _communityPosts.value = _communityPosts.value.map { item ->
            if (item.id == postId) {
                item.copy(likedByMe = updatedPost.liked, likeCount = updatedPost.likeCount, favoriteCount = updatedPost.favoriteCount)
            } else item
        }
        _profilePosts.value = _profilePosts.value.map { item ->
            if (item.id == postId) {
                item.copy(likedByMe = updatedPost.liked, likeCount = updatedPost.likeCount, favoriteCount = updatedPost.favoriteCount)
            } else item
        }
        return onDone(true, nextActive, null)
    }

    val rt = runtime ?: return onDone(false, false, "服务尚未准备好")
    if (!rt.isOnline()) return onDone(false, false, "请先登录后再操作")

    val generation = rt.authStore.accountVersion
    val flightKey = "$generation:$postId"
    // 同一账号版本下同一帖子只允许一个进行中的互动请求
    if (!communityInteractionInFlight.add(flightKey)) return
    val post = _communitySelectedPost.value?.takeIf { it.id == postId }
    if (post == null) {
        // Release the key before returning, or later taps on this post would be dropped.
        communityInteractionInFlight.remove(flightKey)
        return onDone(false, false, "帖子不存在")
    }
    val targetActive = if (kind == CommunityInteractionKind.LIKE) !post.liked else !post.favorited
    viewModelScope.launch {
        try {
            // If the account changed mid-request, the result is dropped and onDone is never
            // called.
            if (generation != rt.authStore.accountVersion) return@launch
            val result = rt.api.toggleCommunityInteraction(postId, kind, targetActive)
            if (generation != rt.authStore.accountVersion) return@launch
            commitCommunityInteraction(postId, result)
            onDone(true, result.active, null)
        } catch (e: CancellationException) {
            // Rethrow so coroutine cancellation is not reported to the caller as a failed
            // interaction.
            throw e
        } catch (e: Exception) {
            if (generation != rt.authStore.accountVersion) return@launch
            // 互动失败：值须来自平台，刷新单帖确认，不本地自增
            refreshCommunityPostSnapshot(postId)
            onDone(false, false, e.message ?: "互动结果尚未确认，请刷新")
        } finally {
            // Runs on every exit path, including stale-account returns, so the post can be tapped
            // again.
            communityInteractionInFlight.remove(flightKey)
        }
    }
}
