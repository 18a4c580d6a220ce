package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.MobileCapabilities
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// AppViewModel community extensions: loading the community feed when empty, refreshing
// it from the runtime or the local preview, applying the local preview filters, and
// loading further pages.
internal fun AppViewModel.implEnsureCommunityLoaded() {
  if (_communityPosts.value.isEmpty() && !_communityFeedLoading.value) {
    refreshCommunity()
  }
}

internal fun AppViewModel.implRefreshCommunity() {
  if (localContentEnabled()) {
    applyCommunityPreviewFeed()
    return
  }
  val currentRuntime = runtime ?: return
  // Each refresh takes a new generation. Any response started under an older generation is
  // dropped, so a slow earlier request cannot overwrite a newer feed.
  val generation = ++communityFeedGeneration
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
      if (generation == communityFeedGeneration) _communityCapabilities.value = capabilities
      readCommunityPage {
        currentRuntime.api.communityPosts(
          _communitySort.value,
          _communityCategory.value,
          _communityQuery.value,
          null,
        )
      }
    }
    // A stale job returns without clearing the loading flag, because the newer refresh now owns
    // it.
    if (generation != communityFeedGeneration) return@launch
    result.onSuccess { page ->
      _communityPosts.value = page.items
      communityNextCursor = page.nextCursor
      // More pages are offered only with a non-blank cursor. Otherwise load-more would resend a
      // null cursor and fetch the first page again.
      _communityHasMore.value = page.hasMore && !page.nextCursor.isNullOrBlank()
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
        // Following an offline feed failure marks the session as logged out.
        _loggedIn.value = false
        _communityFeedError.value = e.message ?: "社区内容加载失败"
      } else {
        _communityFeedError.value = e.message ?: "社区内容加载失败"
      }
    }
    _communityFeedLoading.value = false
    // Categories are fetched after the loading flag clears, and a failure here is ignored. Empty
    // results are kept and may replace the page's categories.
    val cats = runCatching { currentRuntime.api.communityCategories() }.getOrNull()
    if (generation == communityFeedGeneration && cats != null) _communityCategories.value = cats
  }
}

internal fun AppViewModel.implApplyCommunityPreviewFeed() {
  val category = _communityCategory.value
  val query = _communityQuery.value
  // A blank category or "all" matches every post. A blank query matches every post.
  _communityPosts.value = localData.communityPosts.filter { post ->
    (category.isBlank() || post.category.code == category || category == "all") &&
      (query.isBlank() ||
        post.title.contains(query, ignoreCase = true) ||
        post.excerpt.contains(query, ignoreCase = true) ||
        post.category.name.contains(query, ignoreCase = true) ||
        post.tags.any { tag -> tag.name.contains(query, ignoreCase = true) })
  }
  _communityCategories.value = localData.communityCategories
  _communityFeedLoading.value = false
  _communityFeedLoadingMore.value = false
  _communityFeedError.value = null
  _communityHasMore.value = false
  communityNextCursor = null
}

internal fun AppViewModel.implLoadMoreCommunity() {
  if (localContentEnabled()) return
  val currentRuntime = runtime ?: return
  if (_communityFeedLoading.value || _communityFeedLoadingMore.value || !_communityHasMore.value) return
  // The current generation is captured, not incremented. A refresh during this request invalidates
  // the appended page.
  val generation = communityFeedGeneration
  val cursor = communityNextCursor
  _communityFeedLoadingMore.value = true
  viewModelScope.launch {
    runCatching {
      readCommunityPage {
        currentRuntime.api.communityPosts(
          _communitySort.value,
          _communityCategory.value,
          _communityQuery.value,
          cursor,
        )
      }
    }
      .onSuccess { page ->
        if (generation == communityFeedGeneration) {
          _communityFeedError.value = null
          // Items already shown are skipped by id. For example, shown [1,2,3] plus page [3,4]
          // gives [1,2,3,4].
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
    // Under a newer generation, that refresh has already reset this flag.
    if (generation == communityFeedGeneration) _communityFeedLoadingMore.value = false
  }
}
