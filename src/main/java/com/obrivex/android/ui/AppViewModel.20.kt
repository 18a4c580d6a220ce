package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    private var runtime: AppRuntime? = null
    private val _socialUsers = MutableStateFlow<List<UserSocialProfile>>(emptyList())
    private val _socialUsersLoading = MutableStateFlow(false)
    private val _socialUsersLoadingMore = MutableStateFlow(false)
    private val _socialUsersHasMore = MutableStateFlow(false)
    private var socialUsersKind = ""
    private var socialUsersOwnerId = ""
    private var socialUsersCursor: String? = null
    private var socialUsersGeneration = 0L
    private val _authorAppsLoading = MutableStateFlow(false)
    private val _authorProfile = MutableStateFlow<UserSocialProfile?>(null)
    private val _authorFollowMap = MutableStateFlow<Map<String, UserSocialProfile>>(emptyMap())

    private fun syncProfileCollectionCurrent(accountVersion: Long, runtime: AppRuntime, stateCurrent: () -> Boolean) =
        accountVersion == runtime.authStore.accountVersion && stateCurrent()

    internal suspend fun syncVisibleAuthor(authorId: String) {
        if (localContentEnabled()) return
        val runtime = runtime ?: return
        // Skipped while a sync or an author load is running, so it never competes with them.
        if (authorId.isBlank() || runtime.api.stateSync.busy || _authorAppsLoading.value) return
        val accountVersion = runtime.authStore.accountVersion
        val stateCurrent = runtime.api.stateSync.read()
        val author = runtime.api.socialProfile(authorId)
        // The profile request suspends, so its result is discarded if the account or sync state
        // changed meanwhile.
        if (!syncProfileCollectionCurrent(accountVersion, runtime, stateCurrent)) return
        _authorFollowMap.value = _authorFollowMap.value + (authorId to author)
        // The open profile is only replaced if it still shows this author.
        if (_authorProfile.value?.userId == authorId) _authorProfile.value = author
    }

    internal suspend fun syncVisibleSocialUsers() {
        if (localAccountContentEnabled()) return
        val runtime = runtime ?: return
        if (
            !runtime.isOnline() ||
            runtime.api.stateSync.busy ||
            _socialUsersLoading.value ||
            _socialUsersLoadingMore.value ||
            socialUsersOwnerId.isBlank()
        ) return
        val accountVersion = runtime.authStore.accountVersion
        val generation = socialUsersGeneration
        // The snapshot is taken before any request so that stateCurrent() can later tell whether
        // the sync state moved during the fetch.
        val stateCurrent = runtime.api.stateSync.read()
        val loaded = mutableListOf<UserSocialProfile>()
        var cursor: String? = null
        var confirmedCursor: String? = null
        // Reload pages until at least as many users as currently shown (minimum 30) are fetched.
        while (true) {
            val page = when (socialUsersKind) {
                "mutual" -> runtime.api.socialMutual(socialUsersOwnerId, cursor)
                "followers" -> runtime.api.socialFollowers(socialUsersOwnerId, cursor)
                "following" -> runtime.api.socialFollowing(socialUsersOwnerId, cursor)
                else -> return
            }
            loaded += page.items
            confirmedCursor = page.nextCursor
            // Stopping when the next cursor equals the one just sent keeps a server that repeats a
            // cursor from looping forever.
            if (!page.hasMore || confirmedCursor == null || confirmedCursor == cursor || loaded.size >= maxOf(30, _socialUsers.value.size)) break
            cursor = confirmedCursor
        }
        // The pages were fetched across suspensions, so drop them if the account changed, the list
        // was switched (generation bumped), or the state snapshot went stale in the meantime.
        if (accountVersion != runtime.authStore.accountVersion || generation != socialUsersGeneration || !stateCurrent()) return

        // Consecutive pages can overlap after a reload, so duplicates are removed; the first
        // occurrence of each userId wins.
        _socialUsers.value = loaded.distinctBy { it.userId }
        socialUsersCursor = confirmedCursor
        // More pages are assumed exactly when a cursor survives, even if the last page reported
        // hasMore as false.
        _socialUsersHasMore.value = confirmedCursor != null
        // Fresh profiles overwrite any cached entries with the same userId.
        _authorFollowMap.value = _authorFollowMap.value + loaded.associateBy { it.userId }
    }
    // ── Work detail operations ────────────────────────────────────────

    fun loadListingDetail(listingId: String) = implLoadListingDetail(this, listingId)
    suspend fun recordCommunityView(postId: String) = implRecordCommunityView(this, postId)
    suspend fun recordWorkView(listingId: String) = implRecordWorkView(this, listingId)
    fun clearListingDetail() = implClearListingDetail(this)
    internal fun resetListingReviewState() = implResetListingReviewState(this)
    fun loadMyActions(listingId: String) = implLoadMyActions(this, listingId)
    fun prefetchMyActions(listingId: String) = implLoadMyActions(this, listingId, false)
    fun loadReviews(listingId: String, sort: String = "latest", filter: String = "all") =
        implLoadReviews(this, listingId, sort, filter)
    internal suspend fun refreshReviewBlock(listingId: String, sort: String = "latest", filter: String = "all") =
        implRefreshReviewBlock(this, listingId, sort, filter)

    // ── Review operations ─────────────────────────────────────────────

    fun submitReview(listingId: String, rating: Int, content: String, reviewId: String? = null, onDone: (Boolean) -> Unit = {}) =
        implSubmitReview(this, listingId, rating, content, reviewId, onDone)
    fun deleteReview(listingId: String, reviewId: String, onDone: (Boolean) -> Unit = {}) =
        implDeleteReview(this, listingId, reviewId, onDone)
    fun toggleReviewLike(reviewId: String, onDone: (Boolean) -> Unit = {}) =
        implToggleReviewLike(this, reviewId, onDone)
    fun reportReview(reviewId: String, reason: String, onDone: (Boolean) -> Unit = {}) =
        implReportReview(this, reviewId, reason, onDone)
    fun loadReviewReplies(reviewId: String, force: Boolean = false) = implLoadReviewReplies(this, reviewId, force)
    fun submitReviewReply(
        reviewId: String,
        content: String,
        replyToReplyId: String? = null,
        replyToUserId: String? = null,
        onDone: (Boolean) -> Unit = {},
    ) = implSubmitReviewReply(this, reviewId, content, replyToReplyId, replyToUserId, onDone)
    fun toggleReplyLike(reviewId: String, replyId: String, onDone: (Boolean) -> Unit = {}) =
        implToggleReplyLike(this, reviewId, replyId, onDone)
    fun deleteReviewReply(reviewId: String, replyId: String, onDone: (Boolean) -> Unit = {}) =
        implDeleteReviewReply(this, reviewId, replyId, onDone)

}
