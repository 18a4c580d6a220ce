package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.nowEpochMillis
import kotlinx.coroutines.launch
import kotlin.random.Random

internal fun AppViewModel.implLoadCommunityComments(postId: String, reset: Boolean) {
    if (localContentEnabled()) {
        _communityComments.value = designCommunityComments(postId)
        _communityCommentsLoading.value = false
        _communityCommentsLoadingMore.value = false
        _communityCommentsError.value = null
        _communityCommentsHasMore.value = false
        return
    }
    val runtime = runtime ?: return
    if (postId.isBlank()) return
    // A reset always proceeds. A load-more is dropped while any load is running or once the list
    // is known to be exhausted.
    if (!reset && (_communityCommentsLoading.value || _communityCommentsLoadingMore.value || !_communityCommentsHasMore.value)) {
        return
    }
    // The cursor is read before a reset clears it. A reset always starts from the first page.
    val cursor = if (reset) null else communityCommentsNextCursor
    // A new generation marks results of earlier loads as stale.
    val generation = if (reset) ++communityCommentsGeneration else communityCommentsGeneration
    if (reset) {
        communityCommentsJob?.cancel()
        _communityCommentsLoadingMore.value = false
        _communityCommentsLoading.value = true
        _communityCommentsError.value = null
        _communityComments.value = emptyList()
        communityCommentsNextCursor = null
        _communityCommentsHasMore.value = true
    } else {
        _communityCommentsLoadingMore.value = true
        _communityCommentsError.value = null
    }
    communityCommentsJob = viewModelScope.launch {
        runCatching {
            communityRequest { api ->
                api.communityComments(postId, cursor)
            }
        }.onSuccess { page ->
            if (communityOpeningPostId == postId && generation == communityCommentsGeneration) {
                _communityCommentsError.value = null
                if (reset) {
                    _communityComments.value = page.items
                } else {
                    // Pages can overlap, so comments already listed are skipped by id and the
                    // earlier copy is kept.
                    val existingIds = _communityComments.value.map { it.id }.toHashSet()
                    _communityComments.value = _communityComments.value + page.items.filter { it.id !in existingIds }
                }
                communityCommentsNextCursor = page.nextCursor
                // A blank cursor also ends paging. Otherwise the next load-more would pass a null
                // cursor and refetch the first page.
                _communityCommentsHasMore.value = page.hasMore && !page.nextCursor.isNullOrBlank()
            }
        }.onFailure { throwable ->
            if (communityOpeningPostId == postId && generation == communityCommentsGeneration) {
                _communityCommentsError.value = throwable.message ?: "评论加载失败"
            }
        }
        // Only the current load clears the flags. A newer reset owns them and must stay loading.
        if (communityOpeningPostId == postId && generation == communityCommentsGeneration) {
            _communityCommentsLoading.value = false
            _communityCommentsLoadingMore.value = false
        }
    }
}

internal fun AppViewModel.implLoadMoreCommunityComments() {
    communityOpeningPostId?.let { postId -> loadCommunityComments(postId = postId, reset = false) }
}

internal fun AppViewModel.implRefreshCommunityPostSnapshot(postId: String) {
    val runtime = runtime ?: return
    val generation = ++communityDetailGeneration
    viewModelScope.launch {
        runCatching {
            readCommunityPost {
                runtime.api.communityPost(postId)
            }
        }.onSuccess { freshPost ->
            if (communityOpeningPostId == postId && generation == communityDetailGeneration) {
                _communitySelectedPost.value = freshPost
                _communityDetailLoading.value = false
                _communityDetailError.value = null
            }
            // Counts are synced even after the user leaves the post, as long as no newer refresh
            // has started.
            if (generation == communityDetailGeneration) {
                syncCommunityPostCounts(freshPost)
            }
        }.onFailure { throwable ->
            if (communityOpeningPostId == postId && generation == communityDetailGeneration) {
                _communitySelectedPost.value = null
                _communityDetailLoading.value = false
                _communityDetailError.value = throwable.message ?: "帖子互动状态加载失败，请重新加载确认"
            }
        }
    }
}

internal fun AppViewModel.implNewCommunityRequestKey(scope: String): String {
    val suffix = buildString {
        // 16 hex digits give 64 random bits. The key looks like
        // "android-content-report-<millis>-<16 hex>", and scopes are cut to 20 characters.
        repeat(16) {
            append(Random.nextInt(16).toString(16))
        }
    }
    return "android-${scope.take(20)}-${nowEpochMillis()}-$suffix"
}

internal fun AppViewModel.implNewContentReportRequestKey(): String = newCommunityRequestKey("content-report")

internal fun AppViewModel.implOpenContentReport(target: ContentReportTarget): Boolean {
    if (runtime == null || !_loggedIn.value) return false
    _contentReportUiState.value = ContentReportUiState(target = target, requestKey = newContentReportRequestKey())
    return true
}

internal fun AppViewModel.implDismissContentReport() {
    // An in-flight submission cannot be dismissed. Its state and request key are kept.
    if (_contentReportUiState.value.busy) return
    _contentReportUiState.value = ContentReportUiState()
}
