package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.AppReviewReply
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.DirectMessagePolicy
import com.obrivex.android.platform.DirectMessageRealtimeState
import com.obrivex.android.platform.ReviewStats
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.WorkCommentOrder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Screen state for this view model. Each MutableStateFlow is internal, and views only get the
 * read-only StateFlow made from it by asStateFlow.
 */
class AppViewModel : ViewModel() {
    internal var profilePostsCursor: String? = null
    internal var profilePostsGeneration = 0L
    internal var searchGeneration = 0L
    internal var authorAppsGeneration = 0L
    /**
     * These sets are keyed by a (Long, String) pair, so the same id can be present once for each
     * Long value.
     */
    internal val authorFollowBusy = mutableSetOf<Pair<Long, String>>()
    internal val authorFollowRevisions = mutableMapOf<String, Long>()
    internal val authorFollowReads = mutableMapOf<String, Long>()
    internal val authorFollowLoads = mutableSetOf<Pair<Long, String>>()
    internal var directThreadCursor: String? = null
    val directThreadHasMore = _directThreadHasMore.asStateFlow()
    internal val _directPolicy = MutableStateFlow<DirectMessagePolicy?>(null)
    val directPolicy = _directPolicy.asStateFlow()
    internal val _directSending = MutableStateFlow(false)
    val directSending = _directSending.asStateFlow()
    internal val _directRecalling = MutableStateFlow(false)
    val directRecalling = _directRecalling.asStateFlow()
    internal val _directBlockBusy = MutableStateFlow(false)
    val directBlockBusy = _directBlockBusy.asStateFlow()
    internal val _directConversationActionBusy = MutableStateFlow(false)
    val directConversationActionBusy = _directConversationActionBusy.asStateFlow()
    internal var directMessagesVisible = false
    internal var directTransportJob: Job? = null
    internal var directReconcileJob: Job? = null
    internal var directTruthRefreshPending = false
    /**
     * A kotlinx Mutex is not reentrant. Locking it again from inside a section that already holds
     * it suspends forever.
     */
    internal val directConversationRefreshMutex = Mutex()
    internal val systemMessageRefreshMutex = Mutex()
    internal val systemMessageActions = mutableSetOf<Pair<Long, String>>()
    internal val directThreadRefreshMutex = Mutex()
    internal var directAppForeground = false
    internal var directRealtimeWakeJob: Job? = null
    internal val _directRealtimeState = MutableStateFlow<DirectMessageRealtimeState?>(null)
    val directRealtimeState = _directRealtimeState.asStateFlow()

    internal var directSessionGeneration = 0L
    internal var directRecipientGeneration = 0L
    internal var directContentRevision = 0L
    internal var directConversationRequestActive = false
    internal var directThreadRequestActive = false

    internal val _profileWorks = MutableStateFlow<List<AppListing>>(emptyList())
    val profileWorks = _profileWorks.asStateFlow()
    internal val _profileWorksLoading = MutableStateFlow(false)
    val profileWorksLoading = _profileWorksLoading.asStateFlow()
    internal val _profileWorksError = MutableStateFlow("")
    val profileWorksError = _profileWorksError.asStateFlow()
    internal val _profilePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    val profilePosts = _profilePosts.asStateFlow()
    internal val _profilePostsLoading = MutableStateFlow(false)
    val profilePostsLoading = _profilePostsLoading.asStateFlow()
    internal val _profilePostsLoadingMore = MutableStateFlow(false)
    val profilePostsLoadingMore = _profilePostsLoadingMore.asStateFlow()
    internal val _profilePostsError = MutableStateFlow("")
    val profilePostsError = _profilePostsError.asStateFlow()
    internal val _profilePostsHasMore = MutableStateFlow(false)
    val profilePostsHasMore = _profilePostsHasMore.asStateFlow()
    internal val _searchResults = MutableStateFlow<List<AppListing>>(emptyList())
    val searchResults = _searchResults.asStateFlow()
    internal val _searchLoading = MutableStateFlow(false)
    val searchLoading = _searchLoading.asStateFlow()
    internal val _searchError = MutableStateFlow("")
    val searchError = _searchError.asStateFlow()
    internal val _authorApps = MutableStateFlow<List<AppListing>>(emptyList())
    val authorApps = _authorApps.asStateFlow()
    internal val _authorAppsLoading = MutableStateFlow(false)
    val authorAppsLoading = _authorAppsLoading.asStateFlow()
    internal val _authorAppsError = MutableStateFlow("")
    val authorAppsError = _authorAppsError.asStateFlow()
    internal val _authorProfile = MutableStateFlow<UserSocialProfile?>(null)
    val authorProfile = _authorProfile.asStateFlow()
    internal val _authorFollowMap = MutableStateFlow<Map<String, UserSocialProfile>>(emptyMap())
    val authorFollowMap = _authorFollowMap.asStateFlow()
    internal val _listingDetail = MutableStateFlow<AppDetail?>(null)
    val listingDetail = _listingDetail.asStateFlow()
    internal val _listingDetailLoading = MutableStateFlow(false)
    val listingDetailLoading = _listingDetailLoading.asStateFlow()
    /**
     * This is a Boolean flag, unlike the other error flows, which hold a String.
     */
    internal val _listingDetailError = MutableStateFlow(false)
    val listingDetailError = _listingDetailError.asStateFlow()

    internal val _listingReviews = MutableStateFlow<List<AppReview>>(emptyList())
    val listingReviews = _listingReviews.asStateFlow()
    internal val _reviewStats = MutableStateFlow<ReviewStats?>(null)
    val reviewStats = _reviewStats.asStateFlow()
    internal val _reviewTotal = MutableStateFlow(0L)
    val reviewTotal = _reviewTotal.asStateFlow()
    internal val _myReview = MutableStateFlow<AppReview?>(null)
    val myReview = _myReview.asStateFlow()
    internal val _reviewReplies = MutableStateFlow<Map<String, List<AppReviewReply>>>(emptyMap())
    val reviewReplies = _reviewReplies.asStateFlow()

    internal val workMetricUpdates = WorkMetricUpdates()
    /**
     * This is typed as a read-only StateFlow over a MutableStateFlow that starts at 0, so callers
     * of this property cannot write it.
     */
    internal val workMetricsRevision: StateFlow<Long> = MutableStateFlow(0L)
    internal val _listingActions = MutableStateFlow<Map<String, Pair<Boolean, Boolean>>>(emptyMap())
    val listingActions = _listingActions.asStateFlow()
    internal val communityMetricUpdates = CommunityMetricUpdates()
    internal val communityMetricsRevision: StateFlow<Long> = MutableStateFlow(0L)
    internal val commentLikeUpdates = CommentLikeUpdates()
    internal val listingDetailRequests = ListingDetailRequestController()

    internal val _bullets = MutableStateFlow<Map<String, List<BulletComment>>>(emptyMap())
    val bullets = _bullets.asStateFlow()
    internal val _bulletsLoading = MutableStateFlow<Set<String>>(emptySet())
    val bulletsLoading = _bulletsLoading.asStateFlow()
    internal val _bulletPages = MutableStateFlow<Map<String, BulletCommentPage>>(emptyMap())
    val bulletPages = _bulletPages.asStateFlow()
    internal val _bulletOrders = MutableStateFlow<Map<String, WorkCommentOrder>>(emptyMap())
    val bulletOrders = _bulletOrders.asStateFlow()
    /**
     * A work with no stored order falls back to MIXED. Because of this, removing an entry acts the
     * same as choosing MIXED.
     */
    internal fun commentOrder(id: String): WorkCommentOrder =
        bulletOrders.value[id] ?: WorkCommentOrder.MIXED

    /**
     * Choosing the order already in effect returns at once, so nothing is cleared and nothing is
     * reloaded. This includes choosing MIXED for a work that has no entry.
     */
    fun selectCommentOrder(id: String, order: WorkCommentOrder) {
        if (commentOrder(id) == order) return
        // Adding a pair replaces any earlier entry for the id. The new order is stored before the
        // reload, so commentOrder(id) already returns it when loadBullets runs.
        _bulletOrders.value = bulletOrders.value + (id to order)
        // 切换排序：递增加载序号，清空该作品的弹幕、分页与错误，再重新拉取。
        bulletLoadSerial[id] = (bulletLoadSerial[id] ?: 0L) + 1L
        // Removing a key that is absent leaves the map unchanged, so a work that was never loaded
        // can still switch order safely.
        _bullets.value = bullets.value - id
        _bulletPages.value = bulletPages.value - id
        _bulletErrors.value = bulletErrors.value - id
        loadBullets(id, true)
    }
    /**
     * This counter is per work id. A missing entry counts as 0, so the first order switch stores
     * 1, and each later switch adds 1.
     */
    internal val bulletLoadSerial = mutableMapOf<String, Long>()
    internal val bulletSyncLoads = mutableSetOf<Pair<Long, String>>()
    internal val workReactions = WorkReactionQueue()
    /**
     * The queue's pending flow is read once at construction. This property keeps that same
     * instance and is not looked up again on each read.
     */
    internal val pendingWorkReactions: StateFlow<Map<WorkReactionKey, PendingWorkReaction>> = workReactions.pending
    internal val workActionRequests = mutableSetOf<Pair<Long, String>>()
    internal val workActionRevision = mutableMapOf<String, Long>()
    internal val workActionReadSerial = mutableMapOf<String, Long>()
    internal val workActionLoads = mutableSetOf<Pair<Long, String>>()
    internal val _bulletErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val bulletErrors = _bulletErrors.asStateFlow()

    internal val _communityCategories = MutableStateFlow<List<CommunityCategory>>(emptyList())
    val communityCategories = _communityCategories.asStateFlow()
    internal val _communityWorkId = MutableStateFlow<String?>(null)
    val communityWorkId = _communityWorkId.asStateFlow()
    internal val _communityPostType = MutableStateFlow<CommunityPostType?>(null)
}
