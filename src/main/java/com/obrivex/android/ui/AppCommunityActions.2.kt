package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.CommunityAuthor
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunitySort
import kotlinx.coroutines.launch

// AppViewModel community extensions: sorting, filtering, and opening, closing and
// retrying community posts and their comments.

internal fun AppViewModel.implSelectCommunitySort(sort: CommunitySort) {
    // FOLLOWING is refused while a work id scopes the feed. Reselecting the current sort does
    // nothing.
    if ((_communityWorkId.value.isNotBlank() && sort == CommunitySort.FOLLOWING) || _communitySort.value == sort) return
    _communitySort.value = sort
    _communityPosts.value = emptyList()
    refreshCommunity()
}

internal fun AppViewModel.implSelectCommunityCategory(category: String) {
    if (_communityCategory.value == category) return
    _communityCategory.value = category
    _communityPosts.value = emptyList()
    refreshCommunity()
}

internal fun AppViewModel.implSearchCommunity(query: String) {
    // For example, "  cats  " becomes "cats". Anything longer than 100 characters is cut to 100.
    val normalized = query.trim().take(100)
    // An unchanged query still refreshes but keeps the current list, so resubmitting acts as a
    // reload.
    if (_communityQuery.value == normalized) {
        refreshCommunity()
        return
    }
    _communityQuery.value = normalized
    _communityPosts.value = emptyList()
    refreshCommunity()
}

internal fun AppViewModel.implClearCommunityFilters() {
    _communityAuthorFilter.value = ""
    _communityCategory.value = ""
    _communityQuery.value = ""
    _communityPosts.value = emptyList()
    refreshCommunity()
}

// Builds a full post from a cached summary when running on local content.
internal fun AppViewModel.implDesignCommunityPost(postId: String): CommunityPost? {
    _communitySelectedPost.value?.takeIf { post -> post.id == postId }?.let { return it }
    val summary = localData.communityPosts.firstOrNull { post -> post.id == postId }
        ?: _communityPosts.value.firstOrNull { post -> post.id == postId }
        ?: return null
    return CommunityPost(
        id = summary.id,
        title = summary.title,
        excerpt = summary.excerpt,
        content = """
            ${summary.excerpt}

            欢迎在评论里补充你的使用感受，也可以分享你收藏过的作品和小技巧。

            - 分类：${summary.category.name}
            - 作者：${summary.author.nickname}
            - 标签：${summary.tags.joinToString("、") { it.name }}
        """.trimIndent(),
        category = summary.category,
        author = summary.author,
        status = summary.status,
        tags = summary.tags,
        createdAt = summary.createdAt,
        updatedAt = summary.updatedAt,
        publishedAt = summary.publishedAt,
        viewCount = summary.viewCount,
        likeCount = summary.likeCount,
        favoriteCount = summary.favoriteCount,
        commentCount = maxOf(summary.commentCount, designCommunityComments(summary.id).size.toLong()),
    )
}

// Sample comments for local content, created once per post and cached.
internal fun AppViewModel.implDesignCommunityComments(postId: String): List<CommunityComment> {
    // Built only on first access per post. The second comment keeps the profile from that moment,
    // with an empty id and name if none is loaded.
    return designCommunityCommentStore.getOrPut(postId) {
        val author = localData.communityPosts.firstOrNull { post -> post.id == postId }?.author
            ?: localData.authorProfile("101").let { profile -> CommunityAuthor(profile.userId, profile.nickname) }
        listOf(
            CommunityComment(
                id = "$postId-comment-001",
                content = "这个分享挺实用，我也想照着试一次。",
                author = author,
                status = CommunityModerationStatus.PUBLISHED,
                createdAt = "刚刚",
                isAuthor = true,
            ),
            CommunityComment(
                id = "$postId-comment-002",
                content = "收藏了，等周末有空再慢慢看。",
                author = CommunityAuthor(_profile.value?.id.orEmpty(), _profile.value?.nickname.orEmpty()),
                status = CommunityModerationStatus.PUBLISHED,
                createdAt = "2 分钟前",
                mineDeletable = true,
            ),
        )
    }
}

internal fun AppViewModel.implOpenCommunityPost(postId: String) {
    communityNavigationGeneration++
    if (localContentEnabled()) {
        // An unknown id falls back to the shared sample post.
        _communitySelectedPost.value = designCommunityPost(postId) ?: localData.selectedPost
        communityOpeningPostId = postId
        _communityDetailLoading.value = false
        _communityDetailError.value = null
        _communityComments.value = designCommunityComments(postId)
        _communityCommentsLoading.value = false
        _communityCommentsLoadingMore.value = false
        _communityCommentsError.value = null
        _communityCommentsHasMore.value = false
        return
    }
    val jobRuntime = runtime ?: return
    if (postId.isBlank()) return
    communityDetailJob?.cancel()
    communityCommentsJob?.cancel()
    communityOpeningPostId = postId
    // The generation is taken after both jobs are cancelled, and every result below is applied
    // only while the id and generation still match. A slow reply from an earlier open, even for
    // the same post, can never overwrite or clear the newer state.
    val generation = ++communityDetailGeneration
    _communitySelectedPost.value = null
    _communityDetailError.value = null
    _communityComments.value = emptyList()
    _communityCommentsError.value = null
    communityCommentsNextCursor = null
    // This starts as true so the reset load below is allowed to fetch the first page.
    _communityCommentsHasMore.value = true
    _communityDetailLoading.value = true
    communityDetailJob = viewModelScope.launch {
        runCatching { communityRequest { api -> api.communityPost(postId) } }
            .onSuccess { post ->
                // Results of a superseded open request are dropped.
                if (communityOpeningPostId == postId && generation == communityDetailGeneration) {
                    _communitySelectedPost.value = post
                }
            }
            .onFailure { error ->
                if (communityOpeningPostId == postId && generation == communityDetailGeneration) {
                    _communityDetailError.value = if (isBackendEndpointUnavailable(error)) "原帖子不存在、已删除或暂时不可见" else (error.message ?: "帖子加载失败，请重试")
                }
            }
        // The loading flag is cleared only by the current request. A superseded request leaves it
        // to its successor.
        if (communityOpeningPostId == postId && generation == communityDetailGeneration) {
            _communityDetailLoading.value = false
        }
    }
    loadCommunityComments(postId, reset = true)
}

internal fun AppViewModel.implCloseCommunityPost() {
    communityNavigationGeneration++
    communityDetailJob?.cancel()
    communityCommentsJob?.cancel()
    communityOpeningPostId = null
    // Bumping both generations makes any reply still in flight fail its match check, even one that
    // finishes before the cancellation takes effect.
    communityDetailGeneration++
    communityCommentsGeneration++
    _communitySelectedPost.value = null
    _communityDetailLoading.value = false
    _communityDetailError.value = null
    _communityComments.value = emptyList()
    _communityCommentsLoading.value = false
    _communityCommentsLoadingMore.value = false
    _communityCommentsError.value = null
    communityCommentsNextCursor = null
    _communityCommentsHasMore.value = true
}

internal fun AppViewModel.implRetryCommunityPost() {
    // Retrying reopens the whole post, which also resets its comments.
    communityOpeningPostId?.let(this::openCommunityPost)
}

internal fun AppViewModel.implRetryCommunityComments() {
    communityOpeningPostId?.let { postId -> loadCommunityComments(postId, reset = true) }
}
