/*
 * Extension functions on AppViewModel run the community screens: the post feed with its sort,
 * category and search filters and paging, one post's detail and comments, deleting posts and
 * comments, the signed-in user's own works and posts, and one author's follow state. Each path
 * either serves local sample data when local content is enabled, or launches a coroutine in
 * viewModelScope against the runtime's API. Counters such as the feed, detail, navigation and
 * profile-posts generations, and the auth store's account version, are captured before each
 * request and compared after it. A result that arrives after a newer request, a closed post or an
 * account switch is therefore dropped. Loading flags, cursors and hasMore flags are reset
 * together, so later load-more calls start from a consistent state.
 */
package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.MobileCapabilities
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import com.obrivex.android.platform.CommunityAuthor
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.isSameCommunityUser
import com.obrivex.android.platform.communityCommentIdsRemovedByDelete
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

// AppViewModel community extensions: loading the community feed when empty, refreshing
// it from the runtime or the local preview, applying the local preview filters, and
// loading further pages.
internal fun AppViewModel.implEnsureCommunityLoaded() {
  // A refresh starts only when the feed is empty and no feed load is running, so a populated feed
  // or a load in progress is left alone.
  if (_communityPosts.value.isEmpty() && !_communityFeedLoading.value) {
    refreshCommunity()
  }
}

internal fun AppViewModel.implRefreshCommunity() {
  // With local content, the filtered sample feed replaces any network request, and the feed
  // generation is not bumped.
  if (localContentEnabled()) {
    applyCommunityPreviewFeed()
    return
  }
  // Without a runtime nothing loads, and the loading and error flags keep their previous values.
  val currentRuntime = runtime ?: return
  // Pre-incrementing invalidates any earlier refresh or load-more still running, because both
  // compare their captured generation with communityFeedGeneration before writing state.
  val generation = ++communityFeedGeneration
  // The cursor is cleared and hasMore is set true so paging restarts from the first page.
  // implLoadMoreCommunity clears its own loadingMore flag only while its generation still matches,
  // so a load-more superseded here depends on the reset two lines below.
  communityNextCursor = null
  _communityHasMore.value = true
  _communityFeedLoading.value = true
  _communityFeedLoadingMore.value = false
  _communityFeedError.value = null
  viewModelScope.launch {
    val result = runCatching {
      // Capabilities fall back to defaults when the request fails; cancellation is passed on.
      val capabilities = try {
        currentRuntime.api.mobileCapabilities()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        MobileCapabilities()
      }
      // Capabilities are published only if no newer refresh has started during the request.
      if (generation == communityFeedGeneration) _communityCapabilities.value = capabilities
      // The first page under every filter: the work's board, its post type and author, the days.
      readCommunityPage { refreshCommunityPage(currentRuntime, this@implRefreshCommunity) }
    }
    // A superseded refresh leaves posts, errors and the loading flag untouched, because the newer
    // refresh owns them.
    if (generation != communityFeedGeneration) return@launch
    result.onSuccess { page ->
      _communityPosts.value = page.items
      communityNextCursor = page.nextCursor
      // More pages need both the server flag and a non-blank cursor. For example, hasMore = true
      // with cursor "" gives false, so load-more is never offered without a cursor to send.
      _communityHasMore.value = page.hasMore && !page.nextCursor.isNullOrBlank()
      // Page categories only fill an empty list. The separate category request at the end of this
      // coroutine can still replace them.
      if (_communityCategories.value.isEmpty() && page.categories.isNotEmpty()) {
        _communityCategories.value = page.categories
      }
    }
    result.onFailure { e ->
      if (isBackendEndpointUnavailable(e)) {
        _communityPosts.value = emptyList()
        _communityCategories.value = emptyList()
        _communityHasMore.value = false
        communityNextCursor = null
        _communityFeedError.value = "社区服务暂时不可用，请稍后重试"
      } else if (localContentEnabled()) {
        applyCommunityPreviewFeed()
      } else if (_communitySort.value == CommunitySort.FOLLOWING && !currentRuntime.isOnline()) {
        _loggedIn.value = false
        _communityFeedError.value = e.message ?: "社区内容加载失败"
      } else {
        _communityFeedError.value = e.message ?: "社区内容加载失败"
      }
    }
    // This line runs only for the current generation, because stale refreshes returned above.
    _communityFeedLoading.value = false
    // The category request runs after the loading flag is cleared, so the feed appears first. If
    // it fails, getOrNull yields null and the categories stay as they were.
    val cats = runCatching { currentRuntime.api.communityCategories() }.getOrNull()
    // The generation is checked again because a newer refresh may have started while categories
    // were being fetched.
    if (generation == communityFeedGeneration && cats != null) _communityCategories.value = cats
  }
}

internal fun AppViewModel.implApplyCommunityPreviewFeed() {
  val category = _communityCategory.value
  val query = _communityQuery.value
  // A post passes when the category is blank, equals "all", or equals the post's category code. It
  // must also pass the query, which matches case-insensitively against the title, excerpt,
  // category name or any tag name. For example, query "tips" matches a post whose tag is named
  // "Tips".
  _communityPosts.value = localData.communityPosts.filter { post ->
    (category.isBlank() || post.category.code == category || category == "all") &&
      (query.isBlank() ||
        post.title.contains(query, ignoreCase = true) ||
        post.excerpt.contains(query, ignoreCase = true) ||
        post.category.name.contains(query, ignoreCase = true) ||
        post.tags.any { tag -> tag.name.contains(query, ignoreCase = true) })
  }
  // Sample categories always replace the current ones. Paging is switched off with hasMore false
  // and a null cursor.
  _communityCategories.value = localData.communityCategories
  _communityFeedLoading.value = false
  _communityFeedLoadingMore.value = false
  _communityFeedError.value = null
  _communityHasMore.value = false
  communityNextCursor = null
}

internal fun AppViewModel.implLoadMoreCommunity() {
  // Local content has no further pages.
  if (localContentEnabled()) return
  val currentRuntime = runtime ?: return
  // No second request starts while a refresh or another load-more is running, or after the last
  // page reported no more items.
  if (_communityFeedLoading.value || _communityFeedLoadingMore.value || !_communityHasMore.value) return
  // The generation is captured without incrementing it. A refresh started meanwhile makes this
  // result stale, but a load-more never invalidates a refresh.
  val generation = communityFeedGeneration
  val cursor = communityNextCursor
  _communityFeedLoadingMore.value = true
  viewModelScope.launch {
    runCatching {
      // A null cursor is passed as an empty string.
      readCommunityPage { loadMoreCommunity(currentRuntime, this@implLoadMoreCommunity, cursor.orEmpty()) }
    }
      .onSuccess { page ->
        if (generation == communityFeedGeneration) {
          _communityFeedError.value = null
          // Only items whose id is not already listed are appended, so a post that shifted between
          // pages is not shown twice. For example, existing [a, b] plus page [b, c] gives [a, b,
          // c].
          _communityPosts.value = _communityPosts.value +
            page.items.filter { item -> _communityPosts.value.none { it.id == item.id } }
          communityNextCursor = page.nextCursor
          _communityHasMore.value = page.hasMore && !page.nextCursor.isNullOrBlank()
        }
      }
      .onFailure { e ->
        if (generation == communityFeedGeneration) {
          _communityFeedError.value = e.message ?: "加载更多失败"
        }
      }
    // A stale load-more leaves the flag alone, since the refresh that superseded it has already
    // reset it.
    if (generation == communityFeedGeneration) _communityFeedLoadingMore.value = false
  }
}

// AppViewModel community extensions: sorting, filtering, and opening, closing and
// retrying community posts and their comments.

internal fun AppViewModel.implSelectCommunitySort(sort: CommunitySort) {
    // The following sort is refused while a work filter is set, and reselecting the current sort
    // does nothing. Otherwise the old posts are cleared first, so items of the previous sort are
    // not shown under the new one.
    if ((_communityWorkId.value.isNotBlank() && sort == CommunitySort.FOLLOWING) || _communitySort.value == sort) return
    _communitySort.value = sort
    _communityPosts.value = emptyList()
    refreshCommunity()
}

internal fun AppViewModel.implSelectCommunityCategory(category: String) {
    // Reselecting the same category is a no-op. A new category clears the list before refreshing.
    if (_communityCategory.value == category) return
    _communityCategory.value = category
    _communityPosts.value = emptyList()
    refreshCommunity()
}

internal fun AppViewModel.implSearchCommunity(query: String) {
    // The query is trimmed and capped at 100 characters, so "  cats  " becomes "cats". An
    // unchanged query still refreshes, but keeps the current posts visible while reloading.
    val normalized = query.trim().take(100)
    if (_communityQuery.value == normalized) {
        refreshCommunity()
        return
    }
    _communityQuery.value = normalized
    _communityPosts.value = emptyList()
    refreshCommunity()
}

internal fun AppViewModel.implClearCommunityFilters() {
    // Author, category and query are reset, but the sort is kept. A refresh always follows, even
    // if no filter was set.
    _communityAuthorFilter.value = ""
    _communityCategory.value = ""
    _communityQuery.value = ""
    _communityPosts.value = emptyList()
    refreshCommunity()
}

// Builds a full post from a cached summary when running on local content.
internal fun AppViewModel.implDesignCommunityPost(postId: String): CommunityPost? {
    // An already selected post with this id is returned unchanged, so counts adjusted by local
    // comment deletes are not rebuilt from the summary.
    _communitySelectedPost.value?.takeIf { post -> post.id == postId }?.let { return it }
    // The summary is looked up in the sample posts first, then in the current feed. The result is
    // null when the id is in neither.
    val summary = localData.communityPosts.firstOrNull { post -> post.id == postId }
        ?: _communityPosts.value.firstOrNull { post -> post.id == postId }
        ?: return null
    // The content joins the excerpt with fixed text listing the category, the author's nickname
    // and the tag names separated by "、". commentCount is at least the number of cached sample
    // comments, so a summary with 0 comments shows 2.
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
    // getOrPut builds the comments only the first time a post id is seen. Later calls return the
    // cached list, including removals written back by the local delete path.
    return designCommunityCommentStore.getOrPut(postId) {
        // For a post id missing from the sample posts, the author falls back to localData's author
        // profile for id "101".
        val author = localData.communityPosts.firstOrNull { post -> post.id == postId }?.author
            ?: localData.authorProfile("101").let { profile -> CommunityAuthor(profile.userId, profile.nickname) }
        // The first comment carries the post's author with isAuthor set. The second uses the
        // current profile's id and nickname, empty if there is no profile, and is the only one
        // with mineDeletable, so only it passes the local delete check.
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
    // The navigation generation is bumped on every open, local or remote. Comment deletion
    // compares it to detect that the user opened or closed a post while the request ran.
    communityNavigationGeneration++
    if (localContentEnabled()) {
        // On the local path, the selected post falls back to localData.selectedPost, everything is
        // set synchronously, and no jobs are cancelled.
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
    // A blank id is ignored and leaves the current post state untouched.
    if (postId.isBlank()) return
    // Cancelling the previous detail and comment jobs, together with the new detail generation,
    // keeps a slow response for an earlier post from overwriting this one.
    communityDetailJob?.cancel()
    communityCommentsJob?.cancel()
    communityOpeningPostId = postId
    val generation = ++communityDetailGeneration
    // The old post and comments are cleared before loading. hasMore is set true so comment paging
    // can begin once the first page arrives.
    _communitySelectedPost.value = null
    _communityDetailError.value = null
    _communityComments.value = emptyList()
    _communityCommentsError.value = null
    communityCommentsNextCursor = null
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
                    // An unavailable endpoint is reported with a fixed message as a missing,
                    // deleted or hidden post. Other failures show the exception message or a
                    // fallback.
                    _communityDetailError.value = if (isBackendEndpointUnavailable(error)) "原帖子不存在、已删除或暂时不可见" else (error.message ?: "帖子加载失败，请重试")
                }
            }
        // Only the current open clears the loading flag. A superseded one leaves it for the newer
        // request.
        if (communityOpeningPostId == postId && generation == communityDetailGeneration) {
            _communityDetailLoading.value = false
        }
    }
    // Comments load in parallel with the detail request, as a reset from the first page.
    loadCommunityComments(postId, reset = true)
}

internal fun AppViewModel.implCloseCommunityPost() {
    // Bumping the navigation, detail and comments generations makes responses already in flight
    // find a mismatch and drop their results. Cancelling the jobs stops them early.
    communityNavigationGeneration++
    communityDetailJob?.cancel()
    communityCommentsJob?.cancel()
    // A null opening id also makes both retry functions do nothing until a post is opened again.
    communityOpeningPostId = null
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
    // Comment state is reset to the same values an open starts from.
    _communityCommentsHasMore.value = true
}

internal fun AppViewModel.implRetryCommunityPost() {
    // This retries the whole open, both detail and comments, for the last opened id.
    communityOpeningPostId?.let(this::openCommunityPost)
}

internal fun AppViewModel.implRetryCommunityComments() {
    // Only the comments are reloaded from the first page. The post detail is kept.
    communityOpeningPostId?.let { postId -> loadCommunityComments(postId, reset = true) }
}

fun AppViewModel.implDeleteCommunityPost(postId: String, onDone: (Boolean, String?) -> Unit) {
    // Each early exit reports failure through onDone with a message.
    val runtime = runtime ?: return onDone(false, "服务尚未准备好")
    if (!runtime.isOnline()) return onDone(false, "请先登录后再删除帖子")
    val target = postId.trim()
    if (target.isEmpty()) return onDone(false, "帖子不存在")
    val selectedPost = _communitySelectedPost.value
    val authorId = _profile.value?.id?.takeIf { it.isNotBlank() }
    // Ownership is checked locally only when the post being deleted is the selected one and a
    // non-blank profile id exists. Otherwise no local check is made.
    if (selectedPost?.id == target &&
        authorId != null &&
        authorId.isNotBlank() &&
        !isSameCommunityUser(authorId, selectedPost.author.id)
    ) return onDone(false, "只能删除自己发布的帖子")

    // The "post:" prefix lets post and comment deletions share one in-flight set without clashing
    // ids.
    val key = "post:$target"
    // The account version is captured so work finishing after a sign-out or account switch is
    // dropped.
    val generation = runtime.authStore.accountVersion
    // add returns false when the same key is already in flight, so a repeated tap sends one
    // request. That second call returns without calling onDone.
    if (!communityDeletionInFlight.add(key)) return
    // A copy of the set is published so observers receive a new value.
    _communityDeletionBusy.value = communityDeletionInFlight.toSet()
    viewModelScope.launch {
        try {
            if (generation != runtime.authStore.accountVersion) return@launch
            runCatching { runtime.api.deleteCommunityPost(target) }
                .onSuccess {
                    if (generation != runtime.authStore.accountVersion) return@onSuccess
                    // The post is removed from the feed and the profile list. postCount drops by
                    // one, floored at zero, only when the profile user matches the selected post's
                    // author.
                    _communityPosts.value = _communityPosts.value.filterNot { it.id == target }
                    _profilePosts.value = _profilePosts.value.filterNot { it.id == target }
                    _profile.value = _profile.value?.let { current ->
                        if (isSameCommunityUser(current.id, selectedPost?.author?.id)) {
                            current.copy(postCount = (current.postCount - 1).coerceAtLeast(0))
                        } else {
                            current
                        }
                    }
                    // A post that is open is closed before the feed refresh. onDone fires before
                    // the profile is fetched again.
                    if (communityOpeningPostId == target) closeCommunityPost()
                    refreshCommunity()
                    onDone(true, null)
                    // profileRevision is captured so the fetched profile is dropped if the profile
                    // changed meanwhile. A failed fetch is ignored.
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
                    // After an account switch, the failure is dropped without calling onDone.
                    if (generation != runtime.authStore.accountVersion) return@onFailure
                    // An offline runtime after a failure marks the user as logged out.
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

// Deletes a community comment: updates the local lists when content is local,
// otherwise asks the platform and then refreshes the affected views.
@Suppress("TooGenericExceptionCaught")
internal fun AppViewModel.implDeleteCommunityComment(
    postId: String,
    commentId: String,
    onDone: (Boolean, String?) -> Unit
) {
    // With local content, the deletion acts on the cached sample comments, and no request is made.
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

        // Every id returned by the helper is removed. deletedCount is at least 1 even if the list
        // is empty, so three removed ids lower counts by 3.
        val removedIds = communityCommentIdsRemovedByDelete(currentComments, normalizedCommentId)
        val updatedComments = currentComments.filterNot { it.id in removedIds }
        val deletedCount = removedIds.size.toLong().coerceAtLeast(1L)
        // Writing the list back to the store makes later calls to designCommunityComments return
        // it without the removed comments.
        designCommunityCommentStore[normalizedPostId] = updatedComments
        _communityComments.value = updatedComments
        // The same decrement, floored at zero, is applied to the selected post, the feed and the
        // profile posts. For example, 2 comments minus 3 deleted gives 0.
        _communitySelectedPost.value = _communitySelectedPost.value?.let { post ->
            if (post.id == normalizedPostId) {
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
    // Without a runtime, failure is reported through onDone instead of returning silently.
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
    // Ownership is checked locally only when the comment is in the loaded list and a profile id is
    // known.
    val commentToDelete = _communityComments.value.firstOrNull { it.id == normalizedCommentId }
    val currentActorId = _profile.value?.id?.ifBlank { null }
    if (commentToDelete != null &&
        !currentActorId.isNullOrBlank() &&
        !isSameCommunityUser(currentActorId, commentToDelete.author.id)
    ) {
        onDone(false, "只能删除自己发布的评论")
        return
    }
    // The deletion key is per comment, so deleting different comments at once is allowed.
    val deletionKey = "comment:$normalizedCommentId"
    val accountVersion = rt.authStore.accountVersion
    // The navigation generation is captured so the result can tell whether the user opened or
    // closed a post meanwhile.
    val navigationGeneration = communityNavigationGeneration
    if (!communityDeletionInFlight.add(deletionKey)) return
    _communityDeletionBusy.value = communityDeletionInFlight.toSet()
    viewModelScope.launch {
        try {
        // Results are dropped if the account changed while the request was running.
        if (accountVersion != rt.authStore.accountVersion) return@launch
        runCatching { rt.api.deleteCommunityComment(normalizedCommentId) }
            .onSuccess {
                // After an account switch, the whole coroutine returns without calling onDone. The
                // finally block still runs.
                if (accountVersion != rt.authStore.accountVersion) return@launch
                // If the user navigated away, only the feed is refreshed and onDone is not called.
                if (communityOpeningPostId != normalizedPostId ||
                    navigationGeneration != communityNavigationGeneration
                ) {
                    refreshCommunity()
                    return@launch
                }
                // The comments are removed from the list at once. A reload from the first page and
                // a post snapshot refresh follow.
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
                // A failure after an account or navigation change ends without calling onDone.
                if (accountVersion != rt.authStore.accountVersion ||
                    navigationGeneration != communityNavigationGeneration
                ) {
                    return@launch
                }
                if (!rt.isOnline()) {
                    _loggedIn.value = false
                }
                onDone(false, error.message ?: "评论删除失败")
        }
        } finally {
            // As with post deletion, the key is released only under the same account version.
            if (accountVersion == rt.authStore.accountVersion) {
                communityDeletionInFlight.remove(deletionKey)
                _communityDeletionBusy.value = communityDeletionInFlight.toSet()
            }
        }
    }
}

fun AppViewModel.implLoadProfileWorks() {
    // With local account content, sample works are shown and no request is made.
    if (localAccountContentEnabled()) {
        _profileWorks.value = localData.profileWorks
        _profileWorksError.value = null
        _profileWorksLoading.value = false
        return
    }
    val runtime = runtime ?: return
    val userId = _profile.value?.id?.takeIf { it.isNotBlank() }
    // Signed out or without a profile id, pending requests are invalidated and the works list is
    // cleared.
    if (!_loggedIn.value || userId == null) {
        profileWorksRequests.invalidate()
        _profileWorks.value = emptyList()
        _profileWorksError.value = null
        _profileWorksLoading.value = false
        return
    }
    // begin may return null, in which case nothing loads. The request's account must also match
    // the profile id.
    val request = profileWorksRequests.begin(runtime.authStore) ?: return
    if (request.accountId != userId) return
    viewModelScope.launch {
        // isCurrent is checked before any flag is set, and again in finally, so a replaced request
        // changes no shared state.
        if (!request.isCurrent()) return@launch
        _profileWorksLoading.value = true
        _profileWorksError.value = null
        try {
            // A null result from read skips both callbacks, and only the loading flag is cleared.
            request.read { runtime.api.publicAuthorWorks(userId) }
                ?.onSuccess { works ->
                    if (works.isEmpty() && localContentEnabled()) {
                        _profileWorks.value = localData.profileWorks
                        _profileWorksError.value = null
                    } else {
                        _profileWorks.value = works
                    }
                }
                ?.onFailure { error ->
                    if (localContentEnabled()) {
                        _profileWorks.value = localData.profileWorks
                        _profileWorksError.value = null
                    } else {
                        _profileWorksError.value = error.message ?: "作品加载失败"
                    }
                }
        } finally {
            if (request.isCurrent()) {
                _profileWorksLoading.value = false
            }
        }
    }
}

fun AppViewModel.implLoadProfilePosts(reset: Boolean = true) {
    if (localAccountContentEnabled()) {
        // With local account content, the sample feed posts stand in for the user's posts, and
        // paging is off.
        _profilePosts.value = localData.communityPosts
        _profilePostsError.value = null
        _profilePostsLoading.value = false
        _profilePostsLoadingMore.value = false
        _profilePostsHasMore.value = false
        profilePostsCursor = null
        return
    }
    val runtime = runtime ?: return
    val userId = _profile.value?.id?.takeIf { it.isNotBlank() }
    if (!_loggedIn.value || userId == null) {
        _profilePosts.value = emptyList()
        _profilePostsError.value = null
        _profilePostsLoading.value = false
        _profilePostsLoadingMore.value = false
        _profilePostsHasMore.value = false
        profilePostsCursor = null
        return
    }
    // A reset bumps the generation so any page still in flight is dropped. A load-more keeps the
    // current generation.
    if (reset) {
        profilePostsGeneration += 1
        _profilePosts.value = emptyList()
        _profilePostsLoading.value = true
        _profilePostsLoadingMore.value = false
        _profilePostsError.value = null
        _profilePostsHasMore.value = true
        profilePostsCursor = null
    } else {
        // A load-more is refused while any load is running or when no pages remain.
        if (_profilePostsLoading.value || _profilePostsLoadingMore.value || !_profilePostsHasMore.value) return
        _profilePostsLoadingMore.value = true
        _profilePostsError.value = null
    }
    // Responses from an older generation (superseded by a reset) are ignored.
    val generation = profilePostsGeneration
    // A reset always requests from the first page.
    val cursor = if (reset) null else profilePostsCursor
    viewModelScope.launch {
        runCatching { readCommunityProfilePage { runtime.api.profilePosts(userId, cursor) } }
            .onSuccess { page ->
                if (generation == profilePostsGeneration) {
                    // A reset starts from an empty list. Duplicates are filtered by id, so
                    // existing ids {1, 2} plus page [2, 3] adds only 3.
                    val posts = if (reset) emptyList() else _profilePosts.value
                    val existingIds = posts.mapTo(HashSet()) { it.id }
                    _profilePosts.value = posts + page.items.filter { it.id !in existingIds }
                    profilePostsCursor = page.nextCursor
                    // More pages again need both the server flag and a non-blank cursor.
                    _profilePostsHasMore.value = page.hasMore && !page.nextCursor.isNullOrBlank()
                    _profilePostsError.value = null
                }
            }
            .onFailure { error ->
                if (generation == profilePostsGeneration) {
                    _profilePostsError.value = error.message ?: "帖子加载失败"
                }
            }
        // Only the current generation clears the loading flags, since a reset has already set them
        // for its own request.
        if (generation == profilePostsGeneration) {
            _profilePostsLoading.value = false
            _profilePostsLoadingMore.value = false
        }
    }
}

// This file holds part of the author-follow handling of AppViewModel: the refresh
// of one author's follow state, which loads the social profile and publishes it
// only when the cached read is still current.
suspend fun AppViewModel.implRefreshAuthorFollow(authorId: String, refresh: Boolean = false) {
    // A blank author id or an offline runtime returns without changing anything.
    val actions = runtime ?: return
    if (authorId.isBlank() || !actions.isOnline()) return
    val accountVersion = actions.authStore.accountVersion
    // Pairing the account version with the author id keeps loads under different accounts from
    // colliding.
    val accountAuthorKey = accountVersion to authorId
    // Without refresh, a cached entry for this author is kept as is.
    if (!refresh && _authorFollowMap.value.containsKey(authorId)) return
    // The load is skipped while a follow change for the same account and author is busy, or while
    // a load for it is already running.
    if (accountAuthorKey in authorFollowBusy || !authorFollowLoads.add(accountAuthorKey)) return
    // The revision is captured, and the read token grows by one per read, so only the latest read
    // for this author can publish.
    val expectedRevision = authorFollowRevisions[authorId] ?: 0L
    val stateSyncToken = (authorFollowReads[authorId] ?: 0L) + 1L
    authorFollowReads[authorId] = stateSyncToken
    // The value from stateSync.read() is called after the request. A false result drops the
    // fetched profile.
    val stateSync = actions.api.stateSync.read()
    try {
        val freshProfile = actions.api.socialProfile(authorId)
        // ensureActive throws if the coroutine was cancelled during the request, so nothing is
        // published.
        coroutineContext.ensureActive()
        if (!stateSync()) return
        // Publishing needs an unchanged token, account version and revision, and no follow change
        // busy for this key.
        val currentProfileState = authorFollowReads[authorId] ?: return
        if (currentProfileState != stateSyncToken ||
            accountVersion != actions.authStore.accountVersion ||
            expectedRevision != (authorFollowRevisions[authorId] ?: 0L) ||
            accountAuthorKey in authorFollowBusy) return
        // The author's entry in the follow map is replaced. An author profile currently shown for
        // the same user is replaced too.
        _authorFollowMap.value = _authorFollowMap.value + (authorId to freshProfile)
        if (_authorProfile.value?.userId == authorId) {
            _authorProfile.value = freshProfile
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        // Other failures are swallowed and leave the map unchanged.
        return
    } finally {
        // The load key is removed on every exit, including early returns, so a later refresh can
        // run.
        authorFollowLoads.remove(accountAuthorKey)
    }
}
