package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.BuildConfig
import com.obrivex.android.platform.AccountBalance
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.DirectMessagePolicy
import com.obrivex.android.platform.DirectMessageRealtimeState
import com.obrivex.android.platform.MobileCapabilities
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.PublicLegalDocument
import com.obrivex.android.platform.ReviewStats
import com.obrivex.android.platform.UsageSummary
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.runtime.provideAppRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Holds screen state as read-only StateFlows over private mutable ones. runtime stays null until
 * the init coroutine assigns it, so the controllers built below read it through lambdas at call
 * time rather than capturing it at construction.
 */
class AppViewModel : ViewModel() {
    /**
     * Null from construction until provideAppRuntime returns in init; every reader has to handle
     * null.
     */
    internal var runtime: AppRuntime? = null
    /**
     * The lambda is evaluated on each use, so compliance sees null before the runtime exists and
     * the live api afterwards.
     */
    private val compliance = ComplianceController({ runtime?.api }, viewModelScope)
    private val _gameLoginRequested = MutableStateFlow(false)
    val gameLoginRequested = _gameLoginRequested.asStateFlow()
    /**
     * accountVersion falls back to 0 while the runtime is absent. requestLogin returns whether the
     * player may open now.
     */
    private val workPlayer = WorkPlayerController(
        compliance = compliance,
        scope = viewModelScope,
        accountVersion = { runtime?.authStore?.accountVersion ?: 0L },
        requestLogin = { request ->
            val auth = runtime?.authStore
            // 未登录或登录未完成时记下待开作品并请求登录，不打开播放器
            if (auth == null || !auth.isLoggedIn || auth.isLoginPending) {
                pendingLoginGame = request
                _gameLoginRequested.value = true
                // False tells the player not to open. The request is kept in pendingLoginGame and
                // the login flag is raised instead.
                false
            } else {
                // Logged in with no login pending, so the player may open now.
                true
            }
        },
        afterOpen = { r ->
            syncPlayHistoryOwner()
            AppSettings.addHistory(r.title, r.coverUrl, "wovoon-work:${r.listingId}", iconUrl = r.iconUrl.ifBlank { r.coverUrl })
        },
    )
    private var pendingLoginGame: WorkPlayRequest? = null
    private val designCommunityCommentStore = mutableMapOf<String, List<CommunityComment>>()
    private val _loggedIn = MutableStateFlow(false)
    val loggedIn = _loggedIn.asStateFlow()
    private val _accountUiGeneration = MutableStateFlow(0L)
    val accountUiGeneration = _accountUiGeneration.asStateFlow()
    /**
     * Placeholder until init reads the binding device id.
     */
    internal val _wovanId = MutableStateFlow("—")
    val wovanId = _wovanId.asStateFlow()
    internal val _ready = MutableStateFlow(false)
    val ready = _ready.asStateFlow()
    private val _startupProgress = MutableStateFlow(0f)
    val startupProgress = _startupProgress.asStateFlow()
    internal val _status = MutableStateFlow("在线")
    val status = _status.asStateFlow()
    private val confirmedCreatorSubmission = MutableStateFlow<Pair<String, Boolean>?>(null)
    private val _profile = MutableStateFlow<UserProfile?>(null)
    val profile = _profile.asStateFlow()
    private val _legalDocuments = MutableStateFlow<Map<String, PublicLegalDocument>>(emptyMap())
    val legalDocuments = _legalDocuments.asStateFlow()
    private val _legalDocumentLoading = MutableStateFlow<Set<String>>(emptySet())
    val legalDocumentLoading = _legalDocumentLoading.asStateFlow()
    private val _legalDocumentErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val legalDocumentErrors = _legalDocumentErrors.asStateFlow()
    private val _legalConsent = MutableStateFlow(LegalConsentUiState())
    val legalConsent = _legalConsent.asStateFlow()
    private val _balance = MutableStateFlow(AccountBalance.zero)
    val balance = _balance.asStateFlow()
    private val _usage = MutableStateFlow(UsageSummary.zero)
    val usage = _usage.asStateFlow()
    private val _login = MutableStateFlow(LoginForm())
    val login = _login.asStateFlow()
    private val _contentReportUiState = MutableStateFlow(ContentReportUiState())
    val contentReportUiState = _contentReportUiState.asStateFlow()
    private val _feed = MutableStateFlow<List<AppListing>>(emptyList())
    val feed = _feed.asStateFlow()
    internal val _feedLoading = MutableStateFlow(false)
    val feedLoading = _feedLoading.asStateFlow()
    private val _feedError = MutableStateFlow<String?>(null)
    val feedError = _feedError.asStateFlow()
    /**
     * Store feed pages are numbered from 1, matching the page 1 requested in init.
     */
    private var feedPage = 1
    private val storeFeedPageSize = 24
    private val maxEmptyStoreFeedPagesToProbe = 4
    private val maxStoreFeedPagesToProbe = 8
    private val homeWorkNavigation = HomeWorkNavigationController()
    private val _homeWorkOpenTarget = MutableStateFlow<HomeWorkOpenTarget?>(null)
    val homeWorkOpenTarget = _homeWorkOpenTarget.asStateFlow()
    private val _pendingWorkDeepLink = MutableStateFlow<String?>(null)
    val pendingWorkDeepLink = _pendingWorkDeepLink.asStateFlow()
    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories = _categories.asStateFlow()
    private val _categoriesLoading = MutableStateFlow(false)
    val categoriesLoading = _categoriesLoading.asStateFlow()
    private val _categoriesError = MutableStateFlow<String?>(null)
    val categoriesError = _categoriesError.asStateFlow()
    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId = _selectedCategoryId.asStateFlow()
    private val _myLikes = MutableStateFlow<List<MyActionItem>>(emptyList())
    val myLikes = _myLikes.asStateFlow()
    private val _myFavorites = MutableStateFlow<List<MyActionItem>>(emptyList())
    val myFavorites = _myFavorites.asStateFlow()
    private val _myLikedPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    val myLikedPosts = _myLikedPosts.asStateFlow()
    private val _myFavoritePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    val myFavoritePosts = _myFavoritePosts.asStateFlow()
    private val _myActivity = MutableStateFlow<List<UserActivity>>(emptyList())
    val myActivity = _myActivity.asStateFlow()
    private val _myContentStatus = MutableStateFlow<Map<String, String>>(emptyMap())
    val myContentStatus = _myContentStatus.asStateFlow()
    private val myContentRevisions = mutableMapOf<String, Long>()
    private val _mySocialProfile = MutableStateFlow<UserSocialProfile?>(null)
    val mySocialProfile = _mySocialProfile.asStateFlow()
    private val _socialUsers = MutableStateFlow<List<UserSocialProfile>>(emptyList())
    val socialUsers = _socialUsers.asStateFlow()
    private val _socialUsersLoading = MutableStateFlow(false)
    val socialUsersLoading = _socialUsersLoading.asStateFlow()
    private val _socialUsersLoadingMore = MutableStateFlow(false)
    val socialUsersLoadingMore = _socialUsersLoadingMore.asStateFlow()
    private val _socialUsersError = MutableStateFlow<String?>(null)
    val socialUsersError = _socialUsersError.asStateFlow()
    private val _socialUsersHasMore = MutableStateFlow(false)
    val socialUsersHasMore = _socialUsersHasMore.asStateFlow()
    var socialUsersKind: String = ""
        private set
    var socialUsersOwnerId: String = ""
        private set
    private val _accountSecurity = MutableStateFlow<AccountSecurityState?>(null)
    val accountSecurity = _accountSecurity.asStateFlow()
    private val _accountSecurityLoading = MutableStateFlow(false)
    val accountSecurityLoading = _accountSecurityLoading.asStateFlow()
    private val _accountSecurityError = MutableStateFlow<String?>(null)
    val accountSecurityError = _accountSecurityError.asStateFlow()
    private val _accountSecurityActionBusy = MutableStateFlow(false)
    val accountSecurityActionBusy = _accountSecurityActionBusy.asStateFlow()
    private val _skus = MutableStateFlow<List<Sku>>(emptyList())
    val skus = _skus.asStateFlow()
    private val _creatorStudio = MutableStateFlow(CreatorStudioUiState())
    val creatorStudio = _creatorStudio.asStateFlow()
    private val _systemMessages = MutableStateFlow<List<PushMessage>>(emptyList())
    val systemMessages = _systemMessages.asStateFlow()
    private val _systemMessagesLoading = MutableStateFlow(false)
    val systemMessagesLoading = _systemMessagesLoading.asStateFlow()
    private val _systemMessagesError = MutableStateFlow<String?>(null)
    val systemMessagesError = _systemMessagesError.asStateFlow()
    private val _notificationUnreadCount = MutableStateFlow(0L)
    val notificationUnreadCount = _notificationUnreadCount.asStateFlow()
    private val _receivedLikeCounts = MutableStateFlow<ReceivedLikeCounts?>(null)
    val receivedLikeCounts = _receivedLikeCounts.asStateFlow()
    private val _directConversations = MutableStateFlow<List<DirectConversation>>(emptyList())
    val directConversations = _directConversations.asStateFlow()
    private val _directConversationsLoading = MutableStateFlow(false)
    val directConversationsLoading = _directConversationsLoading.asStateFlow()
    private val _directConversationsLoadingMore = MutableStateFlow(false)
    val directConversationsLoadingMore = _directConversationsLoadingMore.asStateFlow()
    private val _directConversationsError = MutableStateFlow<String?>(null)
    val directConversationsError = _directConversationsError.asStateFlow()
    private val _directConversationsHasMore = MutableStateFlow(false)
    val directConversationsHasMore = _directConversationsHasMore.asStateFlow()
    private val _directUnreadCount = MutableStateFlow(0L)
    val directUnreadCount = _directUnreadCount.asStateFlow()
    private val _directChatTarget = MutableStateFlow<UserSocialProfile?>(null)
    val directChatTarget = _directChatTarget.asStateFlow()
    private val _directThread = MutableStateFlow<List<DirectMessage>>(emptyList())
    val directThread = _directThread.asStateFlow()
    private val _directDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
    val directDrafts = _directDrafts.asStateFlow()
    private val _directAttachments = MutableStateFlow<Map<String, DirectAttachment>>(emptyMap())
    val directAttachments = _directAttachments.asStateFlow()
    private val _directThreadLoading = MutableStateFlow(false)
    val directThreadLoading = _directThreadLoading.asStateFlow()
    private val _directThreadLoadingOlder = MutableStateFlow(false)
    val directThreadLoadingOlder = _directThreadLoadingOlder.asStateFlow()
    private val _directThreadError = MutableStateFlow<String?>(null)
    val directThreadError = _directThreadError.asStateFlow()
    private val _directThreadHasMore = MutableStateFlow(false)
    val directThreadHasMore = _directThreadHasMore.asStateFlow()
    private val _directPolicy = MutableStateFlow(DirectMessagePolicy.unavailable)
    val directPolicy = _directPolicy.asStateFlow()
    private val _directSending = MutableStateFlow(false)
    val directSending = _directSending.asStateFlow()
    private val _directRecalling = MutableStateFlow(false)
    val directRecalling = _directRecalling.asStateFlow()
    private val _directBlockBusy = MutableStateFlow(false)
    val directBlockBusy = _directBlockBusy.asStateFlow()
    private val _directConversationActionBusy = MutableStateFlow(false)
    val directConversationActionBusy = _directConversationActionBusy.asStateFlow()
    private val directConversationRefreshMutex = Mutex()
    private val systemMessageRefreshMutex = Mutex()
    private val systemMessageActions = mutableSetOf<String>()
    private val directThreadRefreshMutex = Mutex()
    private var directAppForeground = true
    private val _directRealtimeState = MutableStateFlow(DirectMessageRealtimeState.Disabled)
    val directRealtimeState = _directRealtimeState.asStateFlow()
    private val _profileWorks = MutableStateFlow<List<AppListing>>(emptyList())
    val profileWorks = _profileWorks.asStateFlow()
    private val _profileWorksLoading = MutableStateFlow(false)
    val profileWorksLoading = _profileWorksLoading.asStateFlow()
    private val _profileWorksError = MutableStateFlow<String?>(null)
    val profileWorksError = _profileWorksError.asStateFlow()
    private val _profilePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    val profilePosts = _profilePosts.asStateFlow()
    private val _profilePostsLoading = MutableStateFlow(false)
    val profilePostsLoading = _profilePostsLoading.asStateFlow()
    private val _profilePostsLoadingMore = MutableStateFlow(false)
    val profilePostsLoadingMore = _profilePostsLoadingMore.asStateFlow()
    private val _profilePostsError = MutableStateFlow<String?>(null)
    val profilePostsError = _profilePostsError.asStateFlow()
    private val _profilePostsHasMore = MutableStateFlow(false)
    val profilePostsHasMore = _profilePostsHasMore.asStateFlow()
    private val _searchResults = MutableStateFlow<List<AppListing>>(emptyList())
    val searchResults = _searchResults.asStateFlow()
    private val _searchLoading = MutableStateFlow(false)
    val searchLoading = _searchLoading.asStateFlow()
    private val _searchError = MutableStateFlow<String?>(null)
    val searchError = _searchError.asStateFlow()
    private val _authorApps = MutableStateFlow<List<AppListing>>(emptyList())
    val authorApps = _authorApps.asStateFlow()
    private val _authorAppsLoading = MutableStateFlow(false)
    val authorAppsLoading = _authorAppsLoading.asStateFlow()
    private val _authorAppsError = MutableStateFlow<String?>(null)
    val authorAppsError = _authorAppsError.asStateFlow()
    private val _authorProfile = MutableStateFlow<UserProfile?>(null)
    val authorProfile = _authorProfile.asStateFlow()
    private val authorFollowBusy = mutableSetOf<String>()
    private val authorFollowRevisions = mutableMapOf<String, Long>()
    private val authorFollowReads = mutableMapOf<String, Pair<Long, Long>>()
    private val authorFollowLoads = mutableSetOf<String>()
    private val _authorFollowMap = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val authorFollowMap = _authorFollowMap.asStateFlow()
    private val _listingDetail = MutableStateFlow<AppDetail?>(null)
    val listingDetail = _listingDetail.asStateFlow()
    private val _listingDetailLoading = MutableStateFlow(false)
    val listingDetailLoading = _listingDetailLoading.asStateFlow()
    private val _listingDetailError = MutableStateFlow(false)
    val listingDetailError = _listingDetailError.asStateFlow()
    private val _listingReviews = MutableStateFlow<List<AppReview>>(emptyList())
    val listingReviews = _listingReviews.asStateFlow()
    private val _reviewStats = MutableStateFlow(ReviewStats(0, 0.0))
    val reviewStats = _reviewStats.asStateFlow()
    private val _reviewTotal = MutableStateFlow(0L)
    val reviewTotal = _reviewTotal.asStateFlow()
    private val _myReview = MutableStateFlow<AppReview?>(null)
    val myReview = _myReview.asStateFlow()
    private val _reviewReplies = MutableStateFlow<Map<String, List<AppReview>>>(emptyMap())
    val reviewReplies = _reviewReplies.asStateFlow()
    internal val workMetricUpdates = WorkMetricUpdates()
    private val workMetricsRevision = workMetricUpdates.changes
    private val communityMetricUpdates = CommunityMetricUpdates()
    private val communityMetricsRevision = communityMetricUpdates.changes
    private val commentLikeUpdates = CommentLikeUpdates()
    /**
     * The fetch takes the metric snapshot and the account version before the network read. Local
     * metric changes made during the request can then be merged over the fetched listing. If the
     * account changed while the request was in flight, the fetch throws CancellationException so
     * the old account's detail is never published. With no api it returns null.
     */
    private var listingDetailRequests = ListingDetailRequestController(
        scope = viewModelScope,
        fetch = { id ->
            val metricSnapshot = workMetricUpdates.snapshot()
            val accountVersion = runtime?.authStore?.accountVersion
            val api = runtime?.api
            val detail = api?.listingDetail(id) ?: return@ListingDetailRequestController null
            // 读取返回后再次确认账号代际；账号已切换时取消，不发布旧账号的详情。
            currentCoroutineContext().ensureActive()
            val activeAccountVersion = runtime?.authStore?.accountVersion
            if (accountVersion != activeAccountVersion) throw CancellationException("账号已切换")
            val mergedListing = workMetricUpdates.merge(detail.listing, metricSnapshot)
            confirmWorkMetrics(mergedListing, metricSnapshot)
            detail.copy(listing = mergedListing)
        },
        publish = { _listingDetail.value = it },
        setLoading = { _listingDetailLoading.value = it },
        setError = { _listingDetailError.value = it },
    )
    private val _bullets = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val bullets = _bullets.asStateFlow()
    private val _bulletsLoading = MutableStateFlow<Set<String>>(emptySet())
    val bulletsLoading = _bulletsLoading.asStateFlow()
    private val _bulletPages = MutableStateFlow<Map<String, Int>>(emptyMap())
    val bulletPages = _bulletPages.asStateFlow()
    private val _bulletOrders = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val bulletOrders = _bulletOrders.asStateFlow()
    private val bulletLoadSerial = mutableMapOf<String, Int>()
    private val bulletSyncLoads = mutableSetOf<String>()
    private val workReactions = WorkReactionQueue(viewModelScope)
    private val pendingWorkReactions = workReactions.pending
    private val workActionRequests = mutableSetOf<String>()
    private val workActionRevision = mutableMapOf<String, Long>()
    private val workActionReadSerial = mutableMapOf<String, Pair<Long, Long>>()
    private val workActionLoads = mutableSetOf<String>()
    private val _bulletErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val bulletErrors = _bulletErrors.asStateFlow()
    private val _listingActions = MutableStateFlow<Map<String, AppListingActionState>>(emptyMap())
    val listingActions = _listingActions.asStateFlow()
    private val _communityCategories = MutableStateFlow<List<Category>>(emptyList())
    val communityCategories = _communityCategories.asStateFlow()
    private val _communityWorkId = MutableStateFlow("")
    val communityWorkId = _communityWorkId.asStateFlow()
    private val _communityPostType = MutableStateFlow(CommunityPostType.DISCUSSION)
    val communityPostType = _communityPostType.asStateFlow()
    private val _communityAccountVersion = MutableStateFlow(0L)
    val communityAccountVersion = _communityAccountVersion.asStateFlow()
    private val _commentLikesBusy = MutableStateFlow<Set<String>>(emptySet())
    val commentLikesBusy = _commentLikesBusy.asStateFlow()
    private val _communityPosts = MutableStateFlow<List<CommunityPost>>(emptyList())
    private val _communityAuthorFilter = MutableStateFlow("")
    val communityAuthorFilter = _communityAuthorFilter.asStateFlow()
    private val _communityPostLikesBusy = MutableStateFlow<Set<String>>(emptySet())
    val communityPostLikesBusy = _communityPostLikesBusy.asStateFlow()
    val communityPosts = _communityPosts.asStateFlow()
    private val _communityCapabilities = MutableStateFlow(MobileCapabilities())
    val communityCapabilities = _communityCapabilities.asStateFlow()
    private val _communityDays = MutableStateFlow(30)
    val communityDays = _communityDays.asStateFlow()
    private val _communitySort = MutableStateFlow(CommunitySort.LATEST)
    val communitySort = _communitySort.asStateFlow()
    private val _communityExchangeSection = MutableStateFlow("PLAYER")
    val communityExchangeSection = _communityExchangeSection.asStateFlow()
    private val _communityCategory = MutableStateFlow("")
    val communityCategory = _communityCategory.asStateFlow()
    private val _communityQuery = MutableStateFlow("")
    val communityQuery = _communityQuery.asStateFlow()
    private val _communityFeedLoading = MutableStateFlow(false)
    val communityFeedLoading = _communityFeedLoading.asStateFlow()
    private val _communityFeedLoadingMore = MutableStateFlow(false)
    val communityFeedLoadingMore = _communityFeedLoadingMore.asStateFlow()
    private val _communityFeedError = MutableStateFlow<String?>(null)
    val communityFeedError = _communityFeedError.asStateFlow()
    private val _communityHasMore = MutableStateFlow(true)
    val communityHasMore = _communityHasMore.asStateFlow()
    private val _communitySelectedPost = MutableStateFlow<CommunityPost?>(null)
    val communitySelectedPost = _communitySelectedPost.asStateFlow()
    private val _communityDetailLoading = MutableStateFlow(false)
    val communityDetailLoading = _communityDetailLoading.asStateFlow()
    private val _communityDetailError = MutableStateFlow<String?>(null)
    val communityDetailError = _communityDetailError.asStateFlow()
    private val _communityComments = MutableStateFlow<List<CommunityComment>>(emptyList())
    val communityComments = _communityComments.asStateFlow()
    private val _communityCommentsLoading = MutableStateFlow(false)
    val communityCommentsLoading = _communityCommentsLoading.asStateFlow()
    private val _communityCommentsLoadingMore = MutableStateFlow(false)
    val communityCommentsLoadingMore = _communityCommentsLoadingMore.asStateFlow()
    private val _communityCommentsError = MutableStateFlow<String?>(null)
    val communityCommentsError = _communityCommentsError.asStateFlow()
    private val _communityCommentsHasMore = MutableStateFlow(true)
    val communityCommentsHasMore = _communityCommentsHasMore.asStateFlow()
    private val _communitySubmitting = MutableStateFlow(false)
    val communitySubmitting = _communitySubmitting.asStateFlow()
    private val _communityLastSubmission = MutableStateFlow<CommunitySubmission?>(null)
    val communityLastSubmission = _communityLastSubmission.asStateFlow()
    private val _communitySubmissionError = MutableStateFlow<String?>(null)
    val communitySubmissionError = _communitySubmissionError.asStateFlow()
    private val communityInteractionInFlight = mutableSetOf<String>()
    private val _communityDeletionBusy = MutableStateFlow<Set<String>>(emptySet())
    val communityDeletionBusy = _communityDeletionBusy.asStateFlow()
    private val communityDeletionInFlight = mutableSetOf<String>()

    /**
     * Startup progress climbs through fixed checkpoints: 0.06, then 0.14 once the runtime exists,
     * and later 0.28, 0.46, 0.68, 0.82 from the child coroutines. Those children run concurrently,
     * so their checkpoints can arrive in any order relative to each other.
     */
    init {
        viewModelScope.launch {
            setStartupProgress(0.06f)
            val rt = provideAppRuntime()
            runtime = rt
            // runtime is assigned before this call, so the history owner is synced against the
            // live runtime.
            syncPlayHistoryOwner()
            setStartupProgress(0.14f)

            // The design mock path fills state locally and marks ready without starting any
            // runtime loads.
            if (DesignMockData.enabled) {
                applyDesignMockData()
                setStartupProgress(1f)
                _ready.value = true
                return@launch
            }

            // Login state is only known after seeding the booth session. Logged-in users get
            // runtime facts loaded; otherwise the logged-in UI state is cleared.
            launch {
                rt.seedBoothSession()
                setStartupProgress(0.28f)
                val initialLoggedIn = rt.authStore.isLoggedIn
                _loggedIn.value = initialLoggedIn
                if (initialLoggedIn) refreshRuntimeFacts(rt) else clearLoggedInUiState()
                setStartupProgress(0.46f)
            }
            // Play history is synced again once the push scheduler has started.
            launch {
                rt.pushScheduler.start(viewModelScope)
                syncPlayHistoryOwner()
            }

            // uiSetting may yield null, in which case the default status is used.
            _status.value = rt.uiSetting("user_status", "在线") ?: "在线"
            // Only a leading "android-" is stripped, e.g. "android-7f3a" becomes "7f3a". Other ids
            // pass through unchanged.
            _wovanId.value = rt.config.bindingDeviceId.removePrefix("android-")

            // Set before launch so the UI shows loading at once. It is cleared only in the finally
            // block of the feed job.
            _feedLoading.value = true
            val feedJob = launch {
                try {
                    // Requests page 1 of the initial category. initialCategoryId is read again
                    // when the page is applied.
                    val page = liveStorePage(rt.api, initialCategoryId(), 1)
                    // A cancelled job must not publish the page.
                    if (coroutineContext[Job]?.isCancelled == true) return@launch
                    applyStoreFeedPage(initialCategoryId(), page)
                    setStartupProgress(0.68f)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // After cancellation no error is shown.
                    if (coroutineContext[Job]?.isCancelled == true) return@launch
                    _feedError.value = Tavern.humanError(e, MsgStyle.SHORT, "首页加载失败")
                } finally {
                    // When the job is cancelled the loading flag is left as it is.
                    if (coroutineContext[Job]?.isCancelled != true) _feedLoading.value = false
                }
            }

            launch {
                // Reads _loggedIn at the moment this coroutine runs. That value is set in a
                // separate coroutine after session seeding, so it may still hold its initial
                // false.
                val categoriesResult = rt.runCategoria(_loggedIn.value) { rt.api.fetchCategories() }
                // This checks whether the ViewModel scope was cancelled, not this child job.
                if (viewModelScope.coroutineContext[Job]?.isCancelled == true) return@launch
                categoriesResult.onSuccess { _categories.value = it }
                    .onFailure { _categoriesError.value = Tavern.humanError(it, MsgStyle.SHORT) }
                // Cleared on both success and failure.
                _categoriesLoading.value = false
                setStartupProgress(0.82f)
            }

            launch {
                // Waits for the feed job to finish, whatever its outcome, so the first feed page
                // is requested before the balance. A failed fetch leaves the balance at zero.
                feedJob.join()
                val result = rt.runUserKonto(_loggedIn.value) { rt.ensureBalance(fetch = true) }
                if (viewModelScope.coroutineContext[Job]?.isCancelled == true) return@launch
                result.onSuccess { _balance.value = it }
            }

            launch {
                // Also waits for the feed job. Only a successful version check updates _config;
                // failures are dropped.
                feedJob.join()
                val r = rt.runStore(_loggedIn.value) { rt.api.checkVersion(BuildConfig.VERSION_CODE) }
                // A failed check leaves _config unchanged.
                if (viewModelScope.coroutineContext[Job]?.isCancelled != true) r.onSuccess { _config.value = it }
            }

            // These two lines do not join the child coroutines, so ready can become true before
            // the feed, categories, balance or version check have finished.
            setStartupProgress(1f)
            _ready.value = true
        }
    }

    private val carrierConfigRequests = AccountRequestGuard()
    /**
     * Anchored match for exactly 11 digits starting with 1, e.g. "13812345678". Any extra
     * character or a different length fails.
     */
    private val phonePattern = Regex("^1\\d{10}$")
    private val authorNicknameCache = mutableMapOf<String, String>()
}
