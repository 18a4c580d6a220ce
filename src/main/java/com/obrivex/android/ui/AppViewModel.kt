package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.platform.AccountBalance
import com.obrivex.android.platform.AccountSecurity
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.AppReviewReply
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityMediaFile
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.platform.DirectMessageConversation
import com.obrivex.android.platform.DirectMessagePolicy
import com.obrivex.android.platform.DirectMessageRealtimeState
import com.obrivex.android.platform.MobileCapabilities
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.PublicLegalDocument
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.ReviewStats
import com.obrivex.android.platform.SkuItem
import com.obrivex.android.platform.UsageSummary
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the app's screen state as StateFlows. As a ViewModel it outlives configuration changes, so
 * every field below survives activity recreation and is dropped only when the ViewModel is
 * cleared.
 */
class AppViewModel : ViewModel() {
  /**
   * These counters, cursors, jobs and flags are plain vars, not flows. Changing one notifies no
   * collector; the UI sees only what is written into the StateFlows further down.
   */
  private var authorAppsGeneration = 0L
  private var carrierLoginLauncher: CarrierLoginLauncher? = null
  private var communityCommentsGeneration = 0L
  private var communityCommentsJob: Job? = null
  private var communityCommentsNextCursor: String? = null
  private var communityDetailGeneration = 0L
  private var communityDetailJob: Job? = null
  private var communityFeedGeneration = 0L
  private var communityNavigationGeneration = 0L
  private var communityNextCursor: String? = null
  private var communityOpeningPostId: String? = null
  private var communitySubmissionGeneration = 0L
  private var countdownJob: Job? = null
  private var creatorStudioDetailGeneration = 0L
  private var creatorStudioRefreshGeneration = 0L
  private var creatorStudioVisible = false
  private var directContentRevision = 0L
  private var directConversationCursor: String? = null
  private var directConversationRequestActive = false
  private var directMessagesVisible = false
  private var directRealtimeWakeJob: Job? = null
  private var directRecipientGeneration = 0L
  private var directReconcileJob: Job? = null
  private var directSessionGeneration = 0L
  private var directThreadCursor: String? = null
  private var directThreadRequestActive = false
  private var directTransportJob: Job? = null
  private var directTruthRefreshPending = false
  private var feedEnded = false
  private var homeWorkOpenSequence = 0L
  private var pendingLoginGame: WorkPlayRequest? = null
  private var profilePostsCursor: String? = null
  private var profilePostsGeneration = 0L
  private var profileRevision = 0L
  /**
   * lateinit, so any read before the first assignment throws UninitializedPropertyAccessException
   * instead of yielding a default.
   */
  private lateinit var runtime: AppRuntime
  private var searchGeneration = 0L
  private var socialUsersCursor: String? = null
  private var socialUsersGeneration = 0L
  private var storeFeedSeed = 0L

  /**
   * Each guard is a separate instance. Giving two request kinds the same instance would make them
   * share whatever state the guard keeps.
   */
  private val postComposerNavigation = PostComposerNavigation()
  private val accountRefreshRequests = AccountRequestGuard()
  private val profileRefreshRequests = AccountRequestGuard()
  private val profileMediaRequests = AccountRequestGuard()
  private val preferenceRequests = AccountRequestGuard()
  private val legalConsentRequests = AccountRequestGuard()
  private val securityReadRequests = AccountRequestGuard()
  private val securityActionRequests = AccountRequestGuard()
  private val securityCaptchaRequests = AccountRequestGuard()
  private val profileTextRequests = AccountRequestGuard()

  /**
   * Each private MutableStateFlow has a public read-only view through asStateFlow(), so only this
   * class can write the value. Collectors get the current value on subscription. A write equal to
   * the current value is dropped and produces no emission.
   */
  private val _profileMediaStage = MutableStateFlow<String?>(null)
  val profileMediaStage: StateFlow<String?> = _profileMediaStage.asStateFlow()

  private val profileWorksRequests = AccountRequestGuard()
  private val loginRequests = AccountRequestGuard()
  private val smsRequests = AccountRequestGuard()
  private val captchaRequests = AccountRequestGuard()

  /**
   * Built when the ViewModel is constructed and exposed directly, not through a flow.
   */
  val compliance = ComplianceController()

  private val _gameLoginRequested = MutableStateFlow(false)
  val gameLoginRequested: StateFlow<Boolean> = _gameLoginRequested.asStateFlow()

  val workPlayer = WorkPlayerController()

  /**
   * mutableMapOf gives an unsynchronized LinkedHashMap that keeps insertion order. Reads and
   * writes from more than one thread need outside coordination.
   */
  private val designCommunityCommentStore = mutableMapOf<String, List<CommunityComment>>()

  private val _loggedIn = MutableStateFlow(false)
  val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

  /**
   * A StateFlow suppresses repeated equal values. A plain counter like this emits once per
   * distinct value, so two writes of the same number collapse into one update.
   */
  private val _accountUiGeneration = MutableStateFlow(0L)
  val accountUiGeneration: StateFlow<Long> = _accountUiGeneration.asStateFlow()

  /**
   * Starts as an empty string. Collectors cannot tell this initial value apart from a later write
   * of "".
   */
  private val _wovanId = MutableStateFlow("")
  val wovanId: StateFlow<String> = _wovanId.asStateFlow()

  private val _ready = MutableStateFlow(false)
  val ready: StateFlow<Boolean> = _ready.asStateFlow()

  /**
   * Float progress starting at 0f. Values are not clamped here, so any range is kept by the
   * writers.
   */
  private val _startupProgress = MutableStateFlow(0f)
  val startupProgress: StateFlow<Float> = _startupProgress.asStateFlow()

  private val _status = MutableStateFlow("")
  val status: StateFlow<String> = _status.asStateFlow()

  /**
   * Private with no public view, so nothing outside this class can observe it.
   */
  private val confirmedCreatorSubmission = MutableStateFlow<Pair<String, Boolean>?>(null)

  /**
   * Starts as UserProfile.guest rather than null, so collectors always have a profile to render.
   */
  private val _profile = MutableStateFlow(UserProfile.guest)
  val profile: StateFlow<UserProfile> = _profile.asStateFlow()

  /**
   * Map-valued flows compare by content. To publish a change, assign a new map with different
   * entries; re-assigning an equal map emits nothing.
   */
  private val _legalDocuments = MutableStateFlow<Map<String, PublicLegalDocument>>(emptyMap())
  val legalDocuments: StateFlow<Map<String, PublicLegalDocument>> = _legalDocuments.asStateFlow()

  /**
   * Set-valued flow: assigning a set with the same members, even as a new instance, is dropped as
   * unchanged.
   */
  private val _legalDocumentLoading = MutableStateFlow<Set<String>>(emptySet())
  val legalDocumentLoading: StateFlow<Set<String>> = _legalDocumentLoading.asStateFlow()

  private val _legalDocumentErrors = MutableStateFlow<Map<String, String>>(emptyMap())
  val legalDocumentErrors: StateFlow<Map<String, String>> = _legalDocumentErrors.asStateFlow()

  private val _legalConsent = MutableStateFlow(LegalConsentUiState())
  val legalConsent: StateFlow<LegalConsentUiState> = _legalConsent.asStateFlow()

  /**
   * Null until a value is written, so collectors have to handle the absent case.
   */
  private val _balance = MutableStateFlow<AccountBalance?>(null)
  val balance: StateFlow<AccountBalance?> = _balance.asStateFlow()

  private val _usage = MutableStateFlow<UsageSummary?>(null)
  val usage: StateFlow<UsageSummary?> = _usage.asStateFlow()

  private val _login = MutableStateFlow(LoginForm())
  val login: StateFlow<LoginForm> = _login.asStateFlow()

  private val _contentReportUiState = MutableStateFlow(ContentReportUiState())
  val contentReportUiState: StateFlow<ContentReportUiState> = _contentReportUiState.asStateFlow()

  /**
   * Lists compare element by element. Setting a freshly fetched list equal to the current one
   * produces no emission.
   */
  private val _feed = MutableStateFlow<List<AppListing>>(emptyList())
  val feed: StateFlow<List<AppListing>> = _feed.asStateFlow()

  private val _feedLoading = MutableStateFlow(false)
  val feedLoading: StateFlow<Boolean> = _feedLoading.asStateFlow()

  private val _feedError = MutableStateFlow("")
  val feedError: StateFlow<String> = _feedError.asStateFlow()
  /**
   * Int page index kept as a plain var starting at 0. Changing it alone does not notify the UI.
   */
  private var feedPage = 0

  private val storeFeedPageSize = 0
  private val maxEmptyStoreFeedPagesToProbe = 0
  private val maxStoreFeedPagesToProbe = 0

  private val homeWorkNavigation = HomeWorkNavigationController()

  private val _homeWorkOpenTarget = MutableStateFlow<HomeWorkOpenTarget>(HomeWorkOpenTarget.None)
  val homeWorkOpenTarget: StateFlow<HomeWorkOpenTarget> = _homeWorkOpenTarget.asStateFlow()

  private val _pendingWorkDeepLink = MutableStateFlow<String?>(null)
  val pendingWorkDeepLink: StateFlow<String?> = _pendingWorkDeepLink.asStateFlow()

  private val _categories = MutableStateFlow<List<Category>>(emptyList())
  val categories: StateFlow<List<Category>> = _categories.asStateFlow()

  private val _categoriesLoading = MutableStateFlow(false)
  val categoriesLoading: StateFlow<Boolean> = _categoriesLoading.asStateFlow()

  private val _categoriesError = MutableStateFlow("")
  val categoriesError: StateFlow<String> = _categoriesError.asStateFlow()

  private val _selectedCategoryId = MutableStateFlow("")
  val selectedCategoryId: StateFlow<String> = _selectedCategoryId.asStateFlow()

  private val _myLikes = MutableStateFlow<List<MyActionItem>>(emptyList())
  val myLikes: StateFlow<List<MyActionItem>> = _myLikes.asStateFlow()

  private val _myFavorites = MutableStateFlow<List<MyActionItem>>(emptyList())
  val myFavorites: StateFlow<List<MyActionItem>> = _myFavorites.asStateFlow()

  private val _myLikedPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
  val myLikedPosts: StateFlow<List<CommunityPostSummary>> = _myLikedPosts.asStateFlow()

  private val _myFavoritePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
  val myFavoritePosts: StateFlow<List<CommunityPostSummary>> = _myFavoritePosts.asStateFlow()

  private val _myActivity = MutableStateFlow<List<UserActivity>>(emptyList())
  val myActivity: StateFlow<List<UserActivity>> = _myActivity.asStateFlow()

  private val _myContentStatus = MutableStateFlow<Map<String, String>>(emptyMap())
  val myContentStatus: StateFlow<Map<String, String>> = _myContentStatus.asStateFlow()

  private val myContentRevisions = mutableMapOf<String, Long>()

  /**
   * Placeholder profile with an empty userId and zero counts. followerCountPrivate is the only
   * flag that starts true; every other boolean starts false.
   */
  private val _mySocialProfile = MutableStateFlow(
    UserSocialProfile(
      userId = "",
      followerCount = 0,
      mutual = false,
      followingPrivate = false,
      followerCountPrivate = true,
      displayName = "",
      handle = "",
      avatar = "",
      bio = "",
      followingCount = 0,
      creator = false,
      createdAt = 0L,
    ),
  )
  val mySocialProfile: StateFlow<UserSocialProfile> = _mySocialProfile.asStateFlow()

  private val _socialUsers = MutableStateFlow<List<UserSocialProfile>>(emptyList())
  val socialUsers: StateFlow<List<UserSocialProfile>> = _socialUsers.asStateFlow()
  private val _socialUsersLoading = MutableStateFlow(false)
  val socialUsersLoading: StateFlow<Boolean> = _socialUsersLoading.asStateFlow()
  private val _socialUsersLoadingMore = MutableStateFlow(false)
  val socialUsersLoadingMore: StateFlow<Boolean> = _socialUsersLoadingMore.asStateFlow()
  private val _socialUsersError = MutableStateFlow("")
  val socialUsersError: StateFlow<String> = _socialUsersError.asStateFlow()
  private val _socialUsersHasMore = MutableStateFlow(false)
  val socialUsersHasMore: StateFlow<Boolean> = _socialUsersHasMore.asStateFlow()
  /**
   * Plain strings starting empty. They are not flows, so updating them alone does not notify the
   * UI.
   */
  private var socialUsersKind = ""
  private var socialUsersOwnerId = ""

  /**
   * Starts with both phone and email null until a value is written.
   */
  private val _accountSecurity = MutableStateFlow(AccountSecurity(phone = null, email = null))
  val accountSecurity: StateFlow<AccountSecurity> = _accountSecurity.asStateFlow()
  private val _accountSecurityLoading = MutableStateFlow(false)
  val accountSecurityLoading: StateFlow<Boolean> = _accountSecurityLoading.asStateFlow()
  private val _accountSecurityError = MutableStateFlow("")
  val accountSecurityError: StateFlow<String> = _accountSecurityError.asStateFlow()
  private val _accountSecurityActionBusy = MutableStateFlow(false)
  val accountSecurityActionBusy: StateFlow<Boolean> = _accountSecurityActionBusy.asStateFlow()

  private val _skus = MutableStateFlow<List<SkuItem>>(emptyList())
  val skus: StateFlow<List<SkuItem>> = _skus.asStateFlow()
  private val _creatorStudio = MutableStateFlow(CreatorStudioUiState())
  val creatorStudio: StateFlow<CreatorStudioUiState> = _creatorStudio.asStateFlow()

  private val _systemMessages = MutableStateFlow<List<SystemMessage>>(emptyList())
  val systemMessages: StateFlow<List<SystemMessage>> = _systemMessages.asStateFlow()

  private val _systemMessagesLoading = MutableStateFlow(false)
  val systemMessagesLoading: StateFlow<Boolean> = _systemMessagesLoading.asStateFlow()

  private val _systemMessagesError = MutableStateFlow("")
  val systemMessagesError: StateFlow<String> = _systemMessagesError.asStateFlow()

  /**
   * Unread counts are Long and start at 0. Setting the same count again does not re-emit.
   */
  private val _notificationUnreadCount = MutableStateFlow(0L)
  val notificationUnreadCount: StateFlow<Long> = _notificationUnreadCount.asStateFlow()

  private val _receivedLikeCounts = MutableStateFlow(ReceivedLikeCounts())
  val receivedLikeCounts: StateFlow<ReceivedLikeCounts> = _receivedLikeCounts.asStateFlow()

  private val _directConversations = MutableStateFlow<List<DirectMessageConversation>>(emptyList())
  val directConversations: StateFlow<List<DirectMessageConversation>> = _directConversations.asStateFlow()

  private val _directConversationsLoading = MutableStateFlow(false)
  val directConversationsLoading: StateFlow<Boolean> = _directConversationsLoading.asStateFlow()

  private val _directConversationsLoadingMore = MutableStateFlow(false)
  val directConversationsLoadingMore: StateFlow<Boolean> = _directConversationsLoadingMore.asStateFlow()

  private val _directConversationsError = MutableStateFlow("")
  val directConversationsError: StateFlow<String> = _directConversationsError.asStateFlow()

  private val _directConversationsHasMore = MutableStateFlow(false)
  val directConversationsHasMore: StateFlow<Boolean> = _directConversationsHasMore.asStateFlow()

  private val _directUnreadCount = MutableStateFlow(0L)
  val directUnreadCount: StateFlow<Long> = _directUnreadCount.asStateFlow()

  /**
   * Null until a target is set. Collectors get null as their first value.
   */
  private val _directChatTarget = MutableStateFlow<DirectChatTarget?>(null)
  val directChatTarget: StateFlow<DirectChatTarget?> = _directChatTarget.asStateFlow()

  private val _directThread = MutableStateFlow<List<DirectMessage>>(emptyList())
  val directThread: StateFlow<List<DirectMessage>> = _directThread.asStateFlow()

  /**
   * Keyed by String, so each key has at most one draft. Writing a key again replaces its previous
   * entry in the new map.
   */
  private val _directDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
  val directDrafts: StateFlow<Map<String, String>> = _directDrafts.asStateFlow()

  private val _directAttachments = MutableStateFlow<Map<String, CommunityMediaFile>>(emptyMap())
  val directAttachments: StateFlow<Map<String, CommunityMediaFile>> = _directAttachments.asStateFlow()

  private val _directThreadLoading = MutableStateFlow(false)
  val directThreadLoading: StateFlow<Boolean> = _directThreadLoading.asStateFlow()
  private val _directThreadLoadingOlder = MutableStateFlow(false)
  val directThreadLoadingOlder: StateFlow<Boolean> = _directThreadLoadingOlder.asStateFlow()
  private val _directThreadError = MutableStateFlow("")
  val directThreadError: StateFlow<String> = _directThreadError.asStateFlow()
  private val _directThreadHasMore = MutableStateFlow(false)
  val directThreadHasMore: StateFlow<Boolean> = _directThreadHasMore.asStateFlow()

  private val _directPolicy = MutableStateFlow<DirectMessagePolicy?>(null)
  val directPolicy: StateFlow<DirectMessagePolicy?> = _directPolicy.asStateFlow()
  private val _directSending = MutableStateFlow(false)
  val directSending: StateFlow<Boolean> = _directSending.asStateFlow()
  private val _directRecalling = MutableStateFlow(false)
  val directRecalling: StateFlow<Boolean> = _directRecalling.asStateFlow()
  private val _directBlockBusy = MutableStateFlow(false)
  val directBlockBusy: StateFlow<Boolean> = _directBlockBusy.asStateFlow()
  private val _directConversationActionBusy = MutableStateFlow(false)
  val directConversationActionBusy: StateFlow<Boolean> = _directConversationActionBusy.asStateFlow()

  /**
   * kotlinx Mutex is not reentrant. A coroutine that already holds one of these and calls lock on
   * it again suspends forever.
   */
  private val directConversationRefreshMutex = Mutex()
  private val systemMessageRefreshMutex = Mutex()
  /**
   * Entries are Pairs, which compare by both components. The same String under a different Long is
   * a distinct entry, and removing one leaves the other in place.
   */
  private val systemMessageActions = mutableSetOf<Pair<Long, String>>()
  private val directThreadRefreshMutex = Mutex()
  /**
   * Plain var, not a flow, so flipping it notifies no collector.
   */
  private var directAppForeground = false

  /**
   * Starts as Disabled, so collectors see Disabled before any later state.
   */
  private val _directRealtimeState = MutableStateFlow(DirectMessageRealtimeState.Disabled)
  val directRealtimeState: StateFlow<DirectMessageRealtimeState> =
    _directRealtimeState.asStateFlow()

  private val _profileWorks = MutableStateFlow<List<AppListing>>(emptyList())
  val profileWorks: StateFlow<List<AppListing>> = _profileWorks.asStateFlow()
  private val _profileWorksLoading = MutableStateFlow(false)
  val profileWorksLoading: StateFlow<Boolean> = _profileWorksLoading.asStateFlow()
  private val _profileWorksError = MutableStateFlow("")
  val profileWorksError: StateFlow<String> = _profileWorksError.asStateFlow()

  private val _profilePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
  val profilePosts: StateFlow<List<CommunityPostSummary>> = _profilePosts.asStateFlow()
  private val _profilePostsLoading = MutableStateFlow(false)
  val profilePostsLoading: StateFlow<Boolean> = _profilePostsLoading.asStateFlow()
  private val _profilePostsLoadingMore = MutableStateFlow(false)
  val profilePostsLoadingMore: StateFlow<Boolean> = _profilePostsLoadingMore.asStateFlow()
  private val _profilePostsError = MutableStateFlow("")
  val profilePostsError: StateFlow<String> = _profilePostsError.asStateFlow()
  private val _profilePostsHasMore = MutableStateFlow(false)
  val profilePostsHasMore: StateFlow<Boolean> = _profilePostsHasMore.asStateFlow()

  private val _searchResults = MutableStateFlow<List<AppListing>>(emptyList())
  val searchResults: StateFlow<List<AppListing>> = _searchResults.asStateFlow()
  private val _searchLoading = MutableStateFlow(false)
  val searchLoading: StateFlow<Boolean> = _searchLoading.asStateFlow()
  private val _searchError = MutableStateFlow("")
  val searchError: StateFlow<String> = _searchError.asStateFlow()

  private val _authorApps = MutableStateFlow<List<AppListing>>(emptyList())
  val authorApps: StateFlow<List<AppListing>> = _authorApps.asStateFlow()
  private val _authorAppsLoading = MutableStateFlow(false)
  val authorAppsLoading: StateFlow<Boolean> = _authorAppsLoading.asStateFlow()
  private val _authorAppsError = MutableStateFlow("")
  val authorAppsError: StateFlow<String> = _authorAppsError.asStateFlow()

  private val _authorProfile = MutableStateFlow<UserSocialProfile?>(null)
  val authorProfile: StateFlow<UserSocialProfile?> = _authorProfile.asStateFlow()

  /**
   * Set of (Long, String) pairs, compared by value. Membership depends on both parts together.
   */
  private val authorFollowBusy = mutableSetOf<Pair<Long, String>>()
  /**
   * Plain String-to-Long maps with no flow behind them. Updates here reach the UI only through a
   * separate flow write.
   */
  private val authorFollowRevisions = mutableMapOf<String, Long>()
  private val authorFollowReads = mutableMapOf<String, Long>()
  private val authorFollowLoads = mutableSetOf<Pair<Long, String>>()

  private val _authorFollowMap = MutableStateFlow<Map<String, UserSocialProfile>>(emptyMap())
  val authorFollowMap: StateFlow<Map<String, UserSocialProfile>> = _authorFollowMap.asStateFlow()

  private val _listingDetail = MutableStateFlow<AppDetail?>(null)
  val listingDetail: StateFlow<AppDetail?> = _listingDetail.asStateFlow()
  private val _listingDetailLoading = MutableStateFlow(false)
  val listingDetailLoading: StateFlow<Boolean> = _listingDetailLoading.asStateFlow()
  /**
   * A Boolean error flag, unlike the String errors elsewhere, so it holds no message text.
   */
  private val _listingDetailError = MutableStateFlow(false)
  val listingDetailError: StateFlow<Boolean> = _listingDetailError.asStateFlow()

  private val _listingReviews = MutableStateFlow<List<AppReview>>(emptyList())
  val listingReviews: StateFlow<List<AppReview>> = _listingReviews.asStateFlow()
  private val _reviewStats = MutableStateFlow<ReviewStats?>(null)
  val reviewStats: StateFlow<ReviewStats?> = _reviewStats.asStateFlow()
  /**
   * Total starts at 0L. This value does not show whether a load has happened.
   */
  private val _reviewTotal = MutableStateFlow(0L)
  val reviewTotal: StateFlow<Long> = _reviewTotal.asStateFlow()
  private val _myReview = MutableStateFlow<AppReview?>(null)
  val myReview: StateFlow<AppReview?> = _myReview.asStateFlow()
  private val _reviewReplies = MutableStateFlow<Map<String, List<AppReviewReply>>>(emptyMap())
  val reviewReplies: StateFlow<Map<String, List<AppReviewReply>>> = _reviewReplies.asStateFlow()

  private val workMetricUpdates = WorkMetricUpdates()
  /**
   * Property initializers run in declaration order. This line reads workMetricUpdates.revision, so
   * it has to stay below workMetricUpdates. Moved above it, the field would still be null and
   * construction would throw.
   */
  val workMetricsRevision: StateFlow<Long> = workMetricUpdates.revision
  private val communityMetricUpdates = CommunityMetricUpdates()
  /**
   * Same ordering rule: must stay below communityMetricUpdates.
   */
  val communityMetricsRevision: StateFlow<Long> = communityMetricUpdates.revision
  private val commentLikeUpdates = CommentLikeUpdates()

  private val listingDetailRequests = ListingDetailRequestController()

  private val _bullets = MutableStateFlow<Map<String, List<BulletComment>>>(emptyMap())
  val bullets: StateFlow<Map<String, List<BulletComment>>> = _bullets.asStateFlow()
  private val _bulletsLoading = MutableStateFlow<Set<String>>(emptySet())
  val bulletsLoading: StateFlow<Set<String>> = _bulletsLoading.asStateFlow()
  private val _bulletPages = MutableStateFlow<Map<String, BulletCommentPage>>(emptyMap())
  val bulletPages: StateFlow<Map<String, BulletCommentPage>> = _bulletPages.asStateFlow()
  private val _bulletOrders = MutableStateFlow<Map<String, WorkCommentOrder>>(emptyMap())
  val bulletOrders: StateFlow<Map<String, WorkCommentOrder>> = _bulletOrders.asStateFlow()
  /**
   * Plain map of per-key Long values. Nothing here bounds its size; entries stay until removed.
   */
  private val bulletLoadSerial = mutableMapOf<String, Long>()
  private val bulletSyncLoads = mutableSetOf<Pair<Long, String>>()

  private val workReactions = WorkReactionQueue()
  /**
   * Reads workReactions.pending during construction, so it must stay below workReactions.
   */
  val pendingWorkReactions: StateFlow<Map<WorkReactionKey, PendingWorkReaction>> = workReactions.pending
  private val workActionRequests = mutableSetOf<Pair<Long, String>>()
  private val workActionRevision = mutableMapOf<String, Long>()
  private val workActionReadSerial = mutableMapOf<String, Long>()
  private val workActionLoads = mutableSetOf<Pair<Long, String>>()

  private val _bulletErrors = MutableStateFlow<Map<String, String>>(emptyMap())
  val bulletErrors: StateFlow<Map<String, String>> = _bulletErrors.asStateFlow()

  /**
   * Each value is an unnamed Pair of two Booleans, read by position as first and second.
   */
  private val _listingActions = MutableStateFlow<Map<String, Pair<Boolean, Boolean>>>(emptyMap())
  val listingActions: StateFlow<Map<String, Pair<Boolean, Boolean>>> = _listingActions.asStateFlow()

  private val _communityCategories = MutableStateFlow<List<CommunityCategory>>(emptyList())
  val communityCategories: StateFlow<List<CommunityCategory>> = _communityCategories.asStateFlow()
  private val _communityWorkId = MutableStateFlow<String?>(null)
  val communityWorkId: StateFlow<String?> = _communityWorkId.asStateFlow()
  private val _communityPostType = MutableStateFlow<CommunityPostType?>(null)
  val communityPostType: StateFlow<CommunityPostType?> = _communityPostType.asStateFlow()
  /**
   * Counter starting at 0L. Only writes of a different value reach collectors.
   */
  private val _communityAccountVersion = MutableStateFlow(0L)
  val communityAccountVersion: StateFlow<Long> = _communityAccountVersion.asStateFlow()
  private val _commentLikesBusy = MutableStateFlow<Set<String>>(emptySet())
  val commentLikesBusy: StateFlow<Set<String>> = _commentLikesBusy.asStateFlow()

  private val _communityPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
  private val _communityAuthorFilter = MutableStateFlow<String?>(null)
  val communityAuthorFilter: StateFlow<String?> = _communityAuthorFilter.asStateFlow()
  private val _communityPostLikesBusy = MutableStateFlow<Set<String>>(emptySet())
  val communityPostLikesBusy: StateFlow<Set<String>> = _communityPostLikesBusy.asStateFlow()
  /**
   * Declared after its backing flow. The fields in between do not change this, because
   * _communityPosts is initialized first either way.
   */
  val communityPosts: StateFlow<List<CommunityPostSummary>> = _communityPosts.asStateFlow()

  private val _communityCapabilities = MutableStateFlow<MobileCapabilities?>(null)
  val communityCapabilities: StateFlow<MobileCapabilities?> = _communityCapabilities.asStateFlow()
  /**
   * Int starting at 0 with no range enforced here.
   */
  private val _communityDays = MutableStateFlow(0)
  val communityDays: StateFlow<Int> = _communityDays.asStateFlow()
  /**
   * Null until a sort is chosen. Collectors must handle the unset case.
   */
  private val _communitySort = MutableStateFlow<CommunitySort?>(null)
  val communitySort: StateFlow<CommunitySort?> = _communitySort.asStateFlow()
  private val _communityExchangeSection = MutableStateFlow("")
  val communityExchangeSection: StateFlow<String> = _communityExchangeSection.asStateFlow()
  private val _communityCategory = MutableStateFlow("")
  val communityCategory: StateFlow<String> = _communityCategory.asStateFlow()
  private val _communityQuery = MutableStateFlow("")
  val communityQuery: StateFlow<String> = _communityQuery.asStateFlow()
  private val _communityFeedLoading = MutableStateFlow(false)
  val communityFeedLoading: StateFlow<Boolean> = _communityFeedLoading.asStateFlow()
  private val _communityFeedLoadingMore = MutableStateFlow(false)
  val communityFeedLoadingMore: StateFlow<Boolean> = _communityFeedLoadingMore.asStateFlow()
  private val _communityFeedError = MutableStateFlow("")
  val communityFeedError: StateFlow<String> = _communityFeedError.asStateFlow()
  private val _communityHasMore = MutableStateFlow(false)
  val communityHasMore: StateFlow<Boolean> = _communityHasMore.asStateFlow()

  /**
   * Null until a post is loaded. The separate loading and error flows carry the request state.
   */
  private val _communitySelectedPost = MutableStateFlow<CommunityPost?>(null)
  val communitySelectedPost: StateFlow<CommunityPost?> = _communitySelectedPost.asStateFlow()
  private val _communityDetailLoading = MutableStateFlow(false)
  val communityDetailLoading: StateFlow<Boolean> = _communityDetailLoading.asStateFlow()
  private val _communityDetailError = MutableStateFlow("")
  val communityDetailError: StateFlow<String> = _communityDetailError.asStateFlow()

  private val _communityComments = MutableStateFlow<List<CommunityComment>>(emptyList())
  val communityComments: StateFlow<List<CommunityComment>> = _communityComments.asStateFlow()
  private val _communityCommentsLoading = MutableStateFlow(false)
  val communityCommentsLoading: StateFlow<Boolean> = _communityCommentsLoading.asStateFlow()
  private val _communityCommentsLoadingMore = MutableStateFlow(false)
  val communityCommentsLoadingMore: StateFlow<Boolean> = _communityCommentsLoadingMore.asStateFlow()
}
