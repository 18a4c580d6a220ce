package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.MobileCapabilities
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private var runtime: AppRuntime? = null

    private val _bullets = MutableStateFlow<Map<String, List<BulletComment>>>(emptyMap())

    private val _communityWorkId = MutableStateFlow("")
    internal val _communityCategory = MutableStateFlow("")
    internal val _communityDays = MutableStateFlow(0)
    internal val _communitySort = MutableStateFlow(CommunitySort.LATEST)
    internal val _communityExchangeSection = MutableStateFlow("PLAYER")
    internal val _communityQuery = MutableStateFlow("")
    internal val _communityAuthorFilter = MutableStateFlow("")
    internal val _communityPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    val communityPosts: StateFlow<List<CommunityPostSummary>> = _communityPosts

    internal var communityNextCursor: String? = null
    internal val _communityCapabilities = MutableStateFlow(MobileCapabilities())
    val communityCapabilities: StateFlow<MobileCapabilities> = _communityCapabilities
    private val _communityPostType = MutableStateFlow(CommunityPostType.DISCUSSION)
    val communityPostType: StateFlow<CommunityPostType> = _communityPostType
    internal val _communityAccountVersion = MutableStateFlow(0L)
    val communityAccountVersion: StateFlow<Long> = _communityAccountVersion
    internal val _commentLikesBusy = MutableStateFlow<Set<String>>(emptySet())
    val commentLikesBusy: StateFlow<Set<String>> = _commentLikesBusy
    internal val _communityPostLikesBusy = MutableStateFlow<Set<String>>(emptySet())
    val communityPostLikesBusy: StateFlow<Set<String>> = _communityPostLikesBusy
    internal val _communitySelectedPost = MutableStateFlow<CommunityPost?>(null)
    val communitySelectedPost: StateFlow<CommunityPost?> = _communitySelectedPost
    internal val _communityComments = MutableStateFlow<List<CommunityComment>>(emptyList())
    internal var communityDetailJob: Job? = null
    internal var communityCommentsJob: Job? = null
    internal var communityFeedGeneration = 0L

    internal var communityDetailGeneration = 0L

    internal var communityCommentsNextCursor: String? = null
    internal var communityCommentsGeneration = 0L

    internal var communitySubmissionGeneration = 0L
    internal val _communitySubmissionError = MutableStateFlow("")

    val communitySubmissionError: StateFlow<String> = _communitySubmissionError
    internal val communityInteractionInFlight = mutableSetOf<String>()

    internal val _communityDeletionBusy = MutableStateFlow<Set<String>>(emptySet())
    val communityDeletionBusy: StateFlow<Set<String>> = _communityDeletionBusy
    internal val communityDeletionInFlight = mutableSetOf<String>()

    val communityDays: StateFlow<Int> = _communityDays
    val communitySort: StateFlow<CommunitySort> = _communitySort
    val communityExchangeSection: StateFlow<String> = _communityExchangeSection

    val communityCategory: StateFlow<String> = _communityCategory
    val communityQuery: StateFlow<String> = _communityQuery
    val communityAuthorFilter: StateFlow<String> = _communityAuthorFilter
    internal val _communityFeedLoading = MutableStateFlow(false)
    val communityFeedLoading: StateFlow<Boolean> = _communityFeedLoading
    internal val _communityFeedLoadingMore = MutableStateFlow(false)

    val communityFeedLoadingMore: StateFlow<Boolean> = _communityFeedLoadingMore
    internal val _communityFeedError = MutableStateFlow("")
    val communityFeedError: StateFlow<String> = _communityFeedError
    internal val _communityHasMore = MutableStateFlow(false)
    val communityHasMore: StateFlow<Boolean> = _communityHasMore
    internal val _communityDetailLoading = MutableStateFlow(false)
    val communityDetailLoading: StateFlow<Boolean> = _communityDetailLoading
    internal val _communityDetailError = MutableStateFlow("")
    val communityDetailError: StateFlow<String> = _communityDetailError
    val communityComments: StateFlow<List<CommunityComment>> = _communityComments
    internal val _communityCommentsLoading = MutableStateFlow(false)
    val communityCommentsLoading: StateFlow<Boolean> = _communityCommentsLoading
    internal val _communityCommentsLoadingMore = MutableStateFlow(false)
    val communityCommentsLoadingMore: StateFlow<Boolean> = _communityCommentsLoadingMore
    internal val _communityCommentsError = MutableStateFlow("")
    val communityCommentsError: StateFlow<String> = _communityCommentsError

    internal val _communityCommentsHasMore = MutableStateFlow(false)
    val communityCommentsHasMore: StateFlow<Boolean> = _communityCommentsHasMore
    internal val _communitySubmitting = MutableStateFlow(false)
    val communitySubmitting: StateFlow<Boolean> = _communitySubmitting
    internal val _communityLastSubmission = MutableStateFlow<CommunitySubmission?>(null)

    val communityLastSubmission: StateFlow<CommunitySubmission?> = _communityLastSubmission
    internal var communityOpeningPostId: String? = null
    internal var communityNavigationGeneration = 0L

    /** Runs [block] against the platform API, scoped to the account that was active when it started. */
    internal suspend fun <T> communityRequest(
        requireLogin: Boolean = false,
        block: suspend (PlatformApi) -> T,
    ): T {
        // With no runtime set, this throws IllegalStateException carrying this message instead of
        // returning a value.
        val service = checkNotNull(this.runtime) { "服务尚未准备好" }
        return accountScopedRequest({ service.authStore.accountVersion }) {
            service.withPlatformApi(requireLogin, block)
        }
    }

    fun likePublicComment(id: String, liked: Boolean, count: Long) {
        val service = runtime ?: return
        if (!service.isOnline()) {
            showToast("请先登录后点赞")
            return
        }
        // A comment already waiting on a like request ignores further taps until that request
        // finishes.
        if (id in _commentLikesBusy.value) return
        val accountVersion = service.authStore.accountVersion
        _commentLikesBusy.value = _commentLikesBusy.value + id

        // Writes the new like state into both the comment list and the bullet comments.
        fun apply(likedByMe: Boolean, likeCount: Long) {
            _communityComments.value = _communityComments.value.map { comment ->
                if (comment.id == id) comment.copy(likeCount = likeCount, likedByMe = likedByMe) else comment
            }
            _bullets.value = _bullets.value.mapValues { (_, comments) ->
                comments.map { comment ->
                    if (comment.id == id) comment.copy(likeCount = likeCount, likedByMe = likedByMe) else comment
                }
            }
        }

        viewModelScope.launch {
            try {
                val result = service.withPlatformApi(true) { api -> api.likeComment(id, liked) }
                // The reply is dropped if the account changed while the request ran, so one
                // account's like state never lands on another account's screen.
                if (accountVersion == service.authStore.accountVersion) {
                    apply(result.liked, result.likeCount)
                }
            } finally {
                // This runs on failure too, so an exception from the request never leaves the
                // comment stuck as busy.
                _commentLikesBusy.value = _commentLikesBusy.value - id
            }
        }
    }

    fun selectWorkCommunity(id: String, type: CommunityPostType = CommunityPostType.DISCUSSION) {
        // Reselecting the current work and post type is a no-op, which keeps the loaded feed and
        // filters.
        if (_communityWorkId.value == id && _communityPostType.value == type) return
        if (_communityWorkId.value != id) {
            // The author filter belongs to one work, so it is cleared whenever the work changes.
            _communityAuthorFilter.value = ""
        }
        // Sort falls back to LATEST only when moving to a different, non-blank work; clearing the
        // work keeps the chosen sort.
        if (id.isNotBlank() && _communityWorkId.value != id) {
            _communitySort.value = CommunitySort.LATEST
        }
        _communityWorkId.value = id
        _communityPostType.value = type
        _communityCategory.value = ""
        _communityQuery.value = ""
        // Old posts are cleared before refreshing so they are never shown under the new selection
        // while the feed loads.
        _communityPosts.value = emptyList()
        refreshCommunity()
    }

    fun selectCommunityAuthor(authorId: String) {
        // Author filtering needs a selected work. With a blank work id, or the same author already
        // set, nothing happens.
        if (_communityWorkId.value.isNotBlank() && _communityAuthorFilter.value != authorId) {
            _communityAuthorFilter.value = authorId
            _communityPosts.value = emptyList()
            refreshCommunity()
        }
    }

    fun likeCommunityFeedPost(postId: String) {
        val service = runtime ?: return
        if (!service.isOnline()) {
            showToast("请先登录后再操作")
            return
        }
        // A post no longer in the loaded feed cannot be liked from here.
        val summary = _communityPosts.value.firstOrNull { it.id == postId } ?: return
        val accountVersion = service.authStore.accountVersion
        // The in-flight key pairs the account version with the post. For example, version 3 and
        // post "p1" give "3:p1", so a pending request from another account does not block this
        // one.
        val key = "$accountVersion:$postId"
        // Posts whose likedByMe is null are never toggled. add() doubles as the duplicate guard: a
        // second tap for the same key while a request is pending returns false and does nothing.
        if (summary.likedByMe != null && communityInteractionInFlight.add(key)) {
            _communityPostLikesBusy.value = _communityPostLikesBusy.value + postId
            viewModelScope.launch {
                try {
                    // This sends the opposite of the like state captured at tap time. The server's
                    // reply, not a local guess, becomes the new state.
                    val result = service.withPlatformApi(true) { api ->
                        api.likeCommunityPost(postId, summary.likedByMe != true)
                    }
                    // Replies that arrive after an account switch are discarded, so the feed never
                    // shows another account's like state.
                    if (accountVersion == service.authStore.accountVersion) {
                        _communityPosts.value = _communityPosts.value.map { post ->
                            if (post.id == postId) {
                                post.copy(likedByMe = result.liked, likeCount = result.likeCount)
                            } else {
                                post
                            }
                        }
                    }
                } finally {
                    // This runs on success and failure alike, so a failed request never leaves the
                    // post locked or shown as busy.
                    communityInteractionInFlight.remove(key)
                    _communityPostLikesBusy.value = _communityPostLikesBusy.value - postId
                }
            }
        }
    }

    fun selectCommunityDays(days: Int) {
        // Only 0, 7 and 30 are accepted. Any other value, or the current one, is ignored without
        // refreshing.
        if (days in setOf(0, 7, 30) && days != _communityDays.value) {
            _communityDays.value = days
            _communityPosts.value = emptyList()
            refreshCommunity()
        }
    }

    fun selectCommunityExchangeSection(section: String) {
        // Only "PLAYER" and "CREATOR" are accepted. Any other section, or the current one, is
        // ignored without refreshing.
        if (section in setOf("PLAYER", "CREATOR") && section != _communityExchangeSection.value) {
            _communityExchangeSection.value = section
            _communityPosts.value = emptyList()
            refreshCommunity()
        }
    }

    fun ensureCommunityLoaded() {
        implEnsureCommunityLoaded()
    }

    fun refreshCommunity() {
        implRefreshCommunity()
    }

    internal fun applyCommunityPreviewFeed() {
        implApplyCommunityPreviewFeed()
    }

    fun loadMoreCommunity() {
        implLoadMoreCommunity()
    }

    fun selectCommunitySort(sort: CommunitySort) {
        implSelectCommunitySort(sort)
    }
}
