package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    private var runtime: AppRuntime? = null
    private val communityMetricUpdates = CommunityMetricUpdates()
    private var communityNavigationGeneration = 0L
    private var communityFeedGeneration = 0L
    private var communityDetailGeneration = 0L
    private var communityCommentsGeneration = 0L
    private val _commentLikesBusy = MutableStateFlow<Set<String>>(emptySet())
    private val _communityPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val _communityFeedLoading = MutableStateFlow(false)
    private val _communityFeedLoadingMore = MutableStateFlow(false)
    private val _communityHasMore = MutableStateFlow(false)
    private var communityNextCursor: String? = null
    private val _communitySelectedPost = MutableStateFlow<CommunityPost?>(null)
    private val _communityDetailLoading = MutableStateFlow(false)
    private val _communityComments = MutableStateFlow<List<CommunityComment>>(emptyList())
    private val _communityCommentsLoading = MutableStateFlow(false)
    private val _communityCommentsLoadingMore = MutableStateFlow(false)
    private val _communityCommentsHasMore = MutableStateFlow(false)
    private var communityCommentsNextCursor: String? = null
    private val _communitySubmitting = MutableStateFlow(false)

    // Refreshes the visible community feed, or the selected post with its comments,
    // and applies the result only if account, state sync and screen are still the same.
    internal suspend fun syncVisibleCommunity() {
        if (localContentEnabled()) return
        val currentRuntime = runtime ?: return
        // Skip while a user-driven load or change is in flight, so this background result can't
        // overwrite it.
        if (
            currentRuntime.api.stateSync.busy ||
            _communitySubmitting.value ||
            _communityDetailLoading.value ||
            _communityFeedLoading.value ||
            _communityFeedLoadingMore.value ||
            _commentLikesBusy.value.isNotEmpty()
        ) return
        // Capture account and generations before any fetch; they are compared afterwards to drop
        // results from a stale screen or account.
        val accountVersion = currentRuntime.authStore.accountVersion
        val navigationGeneration = communityNavigationGeneration
        val feedGeneration = communityFeedGeneration
        val detailGeneration = communityDetailGeneration
        val commentsGeneration = communityCommentsGeneration
        val stateSyncCurrent = currentRuntime.api.stateSync.read()
        fun isCurrent() = accountVersion == currentRuntime.authStore.accountVersion &&
            stateSyncCurrent() &&
            navigationGeneration == communityNavigationGeneration
        // Taken before fetching, so accept works against the updates known when this sync started.
        val metricSnapshot = communityMetricUpdates.snapshot()
        val selectedId = _communitySelectedPost.value?.id
        if (selectedId == null) {
            val firstPage = readCommunityPage {
                currentRuntime.api.posts(communityCategory_Compat(), null, 20)
            }
            var nextCursor = firstPage.nextCursor
            val all = mutableListOf<CommunityPostSummary>().apply { addAll(firstPage.items) }
            var hasMore = firstPage.hasMore
            while (
                hasMore &&
                nextCursor != null &&
                all.size < maxOf(20, _communityPosts.value.size)
            ) {
                val before = nextCursor
                val page = readCommunityPage {
                    currentRuntime.api.posts(communityCategory_Compat(), before, 20)
                }
                all.addAll(page.items)
                nextCursor = page.nextCursor
                hasMore = page.hasMore
                // Stop if the cursor doesn't advance; otherwise the same page would be requested
                // forever.
                if (nextCursor == before) break
            }
            currentCoroutineContext().ensureActive()
            if (isCurrent() && feedGeneration == communityFeedGeneration) {
                // Keeps the first entry of any post id repeated across pages.
                _communityPosts.value = all.distinctBy { it.id }
                communityNextCursor = nextCursor
                // More posts are offered whenever a cursor remains, even if the page flag said
                // otherwise.
                _communityHasMore.value = nextCursor != null
            }
            return
        }
        val snapshot = currentRuntime.api.postSnapshot(selectedId)
        // Offline, liked and bookmarked both fall back to false.
        val actions = if (currentRuntime.isOnline) currentRuntime.api.postActions(selectedId) else false to false
        val commentPage = readCommunityCommentPage { currentRuntime.api.comments(selectedId, null, 100) }
        currentCoroutineContext().ensureActive()
        if (!isCurrent() || detailGeneration != communityDetailGeneration) return
        // If the snapshot is null, the post already shown is kept and updated.
        val merged = (snapshot ?: _communitySelectedPost.value)
            ?.let { communityMetricUpdates.accept(it.copy(isLiked = actions.first, isBookmarked = actions.second), metricSnapshot) }
        _communitySelectedPost.value = merged
        merged?.let(::syncCommunityPostCounts)
        if (
            commentsGeneration == communityCommentsGeneration &&
            !_communityCommentsLoading.value &&
            !_communityCommentsLoadingMore.value &&
            _communityComments.value.size <= 100
        ) {
            _communityComments.value = commentPage.items
            communityCommentsNextCursor = commentPage.nextCursor
            _communityCommentsHasMore.value = commentPage.hasMore
        }
    }
}
