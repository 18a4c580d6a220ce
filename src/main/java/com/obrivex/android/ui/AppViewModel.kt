/*
 * Keeps the app's screen state as read-only StateFlows over private MutableStateFlows and exposes
 * the actions the screens call. The init coroutine creates the runtime, then starts the feed,
 * account, category and SKU startup steps. Most actions share one pattern: they return early when
 * the runtime is missing or the user is offline, note the auth store's accountVersion (or a
 * generation counter) before a network call, and apply the result only if that value is unchanged
 * afterwards. Work and community counters pass through metric-update stores: a snapshot taken
 * before a read is merged into what the read returns. Many public methods forward to impl*
 * functions, and the two package-level helpers at the end build comment and post requests from the
 * view model's current filters.
 */
@file:JvmName("AppViewModelRequests")

package com.obrivex.android.ui

import com.obrivex.android.ui.likePublicComment as confirmPublicCommentLike
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.BuildConfig
import com.obrivex.android.R
import kotlin.jvm.internal.Ref
import com.obrivex.android.platform.parseComplianceInstant
import com.obrivex.android.platform.CompetitionBallot
import com.obrivex.android.platform.PlatformNotification
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.AccountBalance
import com.obrivex.android.platform.AccountSecurity
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.AppReviewReply
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.CategoryTierSnapshot
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityInteraction
import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.CommunityMediaFile
import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.platform.DirectMessageConversation
import com.obrivex.android.platform.DirectMessagePolicy
import com.obrivex.android.platform.DirectMessageRealtimeState
import com.obrivex.android.platform.DirectMessagePeer
import com.obrivex.android.platform.applyDirectConversationMuted
import com.obrivex.android.platform.hideDirectConversation
import com.obrivex.android.platform.directMessageRealtimeBackoffMillis
import com.obrivex.android.platform.shouldUseDirectMessageFallback
import com.obrivex.android.platform.HumanCaptcha
import com.obrivex.android.platform.IdentityVerification
import com.obrivex.android.platform.ListingToggleResult
import com.obrivex.android.platform.MobileCapabilities
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.PasswordSmsChallenge
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.ProfileMediaUpdateResult
import com.obrivex.android.platform.ProfilePage
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.platform.PublicLegalDocument
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.ReceivedLikePeoplePage
import com.obrivex.android.platform.ReceivedLikesPage
import com.obrivex.android.platform.ReviewStats
import com.obrivex.android.platform.SkuItem
import com.obrivex.android.platform.UsageSummary
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.platform.applyInteraction
import com.obrivex.android.platform.isRestrictedInternalQaBuild
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.runtime.provideAppRuntime
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the app's screen state as StateFlows. As a ViewModel it outlives configuration changes, so
 * every field below survives activity recreation and is dropped only when the ViewModel is
 * cleared.
 *
 * Holds screen state as read-only StateFlows over private mutable ones. runtime stays null until
 * the init coroutine assigns it, so the controllers built below read it through lambdas at call
 * time rather than capturing it at construction.
 */
class AppViewModel : ViewModel() {
    internal var authorAppsGeneration = 0L
    internal var carrierLoginLauncher: CarrierLoginLauncher? = null
    internal var communityCommentsGeneration = 0L
    internal var communityCommentsJob: Job? = null
    /**
     * Cursor of the next page of comments on the open post; syncVisibleCommunity sets it from the
     * comment page it reloads.
     */
    internal var communityCommentsNextCursor: String? = null
    internal var communityDetailGeneration = 0L
    internal var communityDetailJob: Job? = null
    /**
     * syncVisibleCommunity notes this counter before it reads the feed and applies the pages only
     * if the counter is still the same afterwards.
     */
    internal var communityFeedGeneration = 0L
    /**
     * Part of syncVisibleCommunity's isCurrent() check: a change while the sync is reading makes
     * it drop both the feed result and the detail result.
     */
    internal var communityNavigationGeneration = 0L

    /**
     * Cursor of the next community feed page; both preview paths set it to null, and
     * syncVisibleCommunity sets it to the last cursor it reached.
     */
    internal var communityNextCursor: String? = null
    internal var communityOpeningPostId: String? = null
    internal var communitySubmissionGeneration = 0L
    internal var countdownJob: Job? = null
    internal var creatorStudioDetailGeneration = 0L
    internal var creatorStudioRefreshGeneration = 0L
    internal var creatorStudioVisible = false
    private var directContentRevision = 0L
    internal var directConversationCursor: String? = null
    internal var directConversationRequestActive = false
    private var directMessagesVisible = false
    internal var directRealtimeWakeJob: Job? = null
    /**
     * Raised each time the open chat changes; loadDirectThread drops a thread read whose counter
     * no longer matches, so messages never land in another conversation.
     */
    internal var directRecipientGeneration = 0L
    internal var directReconcileJob: Job? = null
    /**
     * Noted by the system-message refresh, the realtime loop, the reconcile loop, the conversation
     * refresh and message delivery; a changed value makes each of them discard what it read.
     */
    internal var directSessionGeneration = 0L
    /**
     * Cursor of the next older page of the open thread; loadDirectThread sets it and
     * resetDirectThread clears it.
     */
    private var directThreadCursor: String? = null
    internal var directThreadRequestActive = false
    internal var directTransportJob: Job? = null
    /**
     * Set by each scheduleDirectMessageTruthRefresh call and cleared by the reconcile loop before
     * it reads, so calls made while a read runs add one more pass rather than another job.
     */
    internal var directTruthRefreshPending = false
    /**
     * True once the store feed has no more pages, and in both preview paths; loadMoreFeed does
     * nothing while it is set.
     */
    internal var feedEnded = false
    /**
     * Raised once per requestOpenWorkInHome call and used as the target's requestId, so
     * consumeHomeWorkOpenTarget clears only the target it was given.
     */
    private var homeWorkOpenSequence = 0L
    /**
     * Null until the init coroutine sets it; the public actions read it on each call and return
     * when it is still null.
     */
    internal var runtime: AppRuntime? = null
    internal var searchGeneration = 0L
    internal var socialUsersCursor: String? = null
    internal var socialUsersGeneration = 0L
    /**
     * A non-negative random seed, replaced on each feed refresh and passed to every listStore
     * call; the pages loaded after one refresh therefore share one seed.
     */
    internal var storeFeedSeed: Long = 0L

    internal val postComposerNavigation = PostComposerNavigation()
    /**
     * One AccountRequestGuard per kind of account request. Callers return without acting when
     * begin returns null, and check isCurrent or matches before publishing a result.
     */
    internal val accountRefreshRequests = AccountRequestGuard()
    internal val profileRefreshRequests = AccountRequestGuard()
    internal val profileMediaRequests = AccountRequestGuard()
    internal val preferenceRequests = AccountRequestGuard()
    internal val legalConsentRequests = AccountRequestGuard()
    internal val securityReadRequests = AccountRequestGuard()
    internal val securityActionRequests = AccountRequestGuard()
    internal val securityCaptchaRequests = AccountRequestGuard()
    internal val profileTextRequests = AccountRequestGuard()
    /**
     * Non-null while a profile media upload runs; refreshProfile does nothing until it is null
     * again, so a profile read cannot overwrite the upload's result.
     */
    internal val _profileMediaStage = MutableStateFlow<String?>(null)
    val profileMediaStage = _profileMediaStage.asStateFlow()
    internal val profileWorksRequests = AccountRequestGuard()
    internal val loginRequests = AccountRequestGuard()
    internal val smsRequests = AccountRequestGuard()
    internal val captchaRequests = AccountRequestGuard()

    /**
     * Receives a lambda instead of the API itself, because runtime is still null while the view
     * model is being built.
     */
    internal val compliance = ComplianceController({ runtime?.api }, viewModelScope)
    /**
     * Set by the player's beforeOpen when a work is opened without a completed login;
     * consumeGameLoginRequest clears it after the screen reacts.
     */
    internal val _gameLoginRequested = MutableStateFlow(false)
    val gameLoginRequested: StateFlow<Boolean> = _gameLoginRequested.asStateFlow()

    /**
     * The lambdas read runtime at call time. beforeOpen returns false, so the player stays closed,
     * when auth is missing, signed out or still pending. In that case the request is kept for
     * after login.
     */
    internal val workPlayer = WorkPlayerController(
        compliance = compliance,
        scope = viewModelScope,
        accountVersion = { runtime?.authStore?.accountVersion ?: 0L },
        onLaunching = MobileAdPlacements::resetPlay,
        onConfirmedExit = MobileAdPlacements::confirmedExit,
        beforeOpen = { request ->
            val auth = runtime?.authStore
            // 未登录或登录未完成时记下待开作品并请求登录，不打开播放器
            if (auth == null || !auth.isLoggedIn() || auth.isLoginPending()) {
                // Kept so the work can be opened once login completes; the flag below tells the UI
                // to show the login screen.
                pendingLoginGame = request
                _gameLoginRequested.value = true
                false
            } else {
                true
            }
        },
        onStarted = { r ->
            syncPlayHistoryOwner()
            AppSettings.addHistory(r.title, r.coverUrl, "wovoon-work:${r.listingId}", frequentIcon = r.iconUrl.ifBlank { r.coverUrl })
        },
    )
    /**
     * Declared after the player, but only the player's lambdas write it, and they run after
     * construction has finished.
     */
    internal var pendingLoginGame: WorkPlayRequest? = null

    internal var profilePostsCursor: String? = null
    internal var profilePostsGeneration: Long = 0
    /**
     * Raised by updateProfile on a successful save; refreshProfile compares it with the value it
     * noted and drops a fetched profile older than that save.
     */
    internal var profileRevision = 0L

    internal val designCommunityCommentStore = mutableMapOf<String, List<CommunityComment>>()
    internal val _loggedIn = MutableStateFlow(false)
    val loggedIn = _loggedIn.asStateFlow()

    internal val _accountUiGeneration = MutableStateFlow(0L)
    val accountUiGeneration = _accountUiGeneration.asStateFlow()

    /**
     * Shows a dash until the init coroutine replaces it with the binding device id, with any
     * "android-" prefix removed.
     */
    internal val _wovanId = MutableStateFlow("—")
    val wovanId = _wovanId.asStateFlow()
    internal val _ready = MutableStateFlow(false)
    val ready = _ready.asStateFlow()

    /**
     * Changed only through setStartupProgress, which clamps values and never lets them fall.
     */
    private val _startupProgress = MutableStateFlow(0f)
    val startupProgress = _startupProgress.asStateFlow()
    /**
     * Starts at the default status; the init coroutine replaces it with the saved "user_status"
     * setting, and setStartupStatus is not involved.
     */
    internal val _status = MutableStateFlow("在线")
    val status = _status.asStateFlow()

    internal val confirmedCreatorSubmission = MutableStateFlow<Pair<String, Boolean>?>(null)
    internal val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile.asStateFlow()
    internal val _legalDocuments = MutableStateFlow<Map<String, PublicLegalDocument>>(emptyMap())
    val legalDocuments = _legalDocuments.asStateFlow()
    internal val _legalDocumentLoading = MutableStateFlow<Set<String>>(emptySet())
    val legalDocumentLoading = _legalDocumentLoading.asStateFlow()
    internal val _legalDocumentErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val legalDocumentErrors = _legalDocumentErrors.asStateFlow()
    internal val _legalConsent = MutableStateFlow(LegalConsentUiState())
    internal val legalConsent = _legalConsent.asStateFlow()
    internal val _balance = MutableStateFlow(AccountBalance.zero)
    val balance = _balance.asStateFlow()
    internal val _usage = MutableStateFlow(UsageSummary.zero)
    val usage = _usage.asStateFlow()
    internal val _login = MutableStateFlow(LoginForm())
    val login = _login.asStateFlow()
    internal val _contentReportUiState = MutableStateFlow(ContentReportUiState())
    val contentReportUiState = _contentReportUiState.asStateFlow()

    // ── Feed ──────────────────────────────────────────────────────
    internal val _feed = MutableStateFlow<List<AppListing>>(emptyList())
    val feed = _feed.asStateFlow()
    internal val _feedLoading = MutableStateFlow(false)
    val feedLoading = _feedLoading.asStateFlow()
    internal val _feedError = MutableStateFlow<String?>(null)
    val feedError = _feedError.asStateFlow()
    /**
     * Last store page that produced rows; loadMoreFeed asks loadStoreFeedWindow to start at
     * feedPage + 1.
     */
    internal var feedPage = 0
    /**
     * Rows asked for per listStore call; syncProfileCollection also uses it for the first page of
     * the user's works.
     */
    internal val storeFeedPageSize = 24
    /**
     * loadStoreFeedWindow marks the feed exhausted after this many empty pages in a row. Example:
     * starting at page 5, with pages 5, 6, 7 and 8 all empty, the window ends at page 8 and
     * reports exhausted.
     */
    private val maxEmptyStoreFeedPagesToProbe = 4
    private val maxStoreFeedPagesToProbe = 8
    /**
     * Reset to the detail of the listing each time requestOpenWorkInHome runs.
     */
    internal val homeWorkNavigation = HomeWorkNavigationController()
    /**
     * A one-shot request for the home tab to open a work; it stays set until
     * consumeHomeWorkOpenTarget is called with its requestId.
     */
    internal val _homeWorkOpenTarget = MutableStateFlow<HomeWorkOpenTarget?>(null)
    val homeWorkOpenTarget = _homeWorkOpenTarget.asStateFlow()
    /**
     * Holds a trimmed slug from receivePendingWorkDeepLink until consumePendingWorkDeepLink clears
     * it.
     */
    internal val _pendingWorkDeepLink = MutableStateFlow<String?>(null)
    val pendingWorkDeepLink: StateFlow<String?> = _pendingWorkDeepLink
    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories = _categories.asStateFlow()
    private val _categoriesLoading = MutableStateFlow(false)
    val categoriesLoading = _categoriesLoading.asStateFlow()
    private val _categoriesError = MutableStateFlow<String?>(null)
    val categoriesError = _categoriesError.asStateFlow()

    // ─── Selected category ──────────────────────────────────────────────────
    internal val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId
    internal val _myLikes = MutableStateFlow<List<MyActionItem>>(emptyList())
    val myLikes = _myLikes.asStateFlow()
    internal val _myFavorites = MutableStateFlow<List<MyActionItem>>(emptyList())
    val myFavorites = _myFavorites.asStateFlow()
    internal val _myLikedPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    val myLikedPosts = _myLikedPosts.asStateFlow()
    internal val _myFavoritePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    val myFavoritePosts = _myFavoritePosts.asStateFlow()
    internal val _myActivity = MutableStateFlow<List<UserActivity>>(emptyList())
    val myActivity = _myActivity.asStateFlow()
    /**
     * Status per Me-tab content key ("likes", "favorites", "likedPosts", "favoritePosts",
     * "activity"); a successful sync or preview load sets the key to null.
     */
    internal val _myContentStatus = MutableStateFlow<Map<String, String?>>(emptyMap())
    val myContentStatus = _myContentStatus.asStateFlow()
    /**
     * A counter per Me-tab content key. syncProfileCollection notes it before reading and drops
     * its result if the counter moved in the meantime, as commitCommunityInteraction makes it do.
     */
    internal val myContentRevisions = mutableMapOf<String, Long>()
    internal val _mySocialProfile = MutableStateFlow<UserSocialProfile?>(null)
    val mySocialProfile = _mySocialProfile.asStateFlow()
    internal val _socialUsers = MutableStateFlow<List<UserSocialProfile>>(emptyList())
    val socialUsers = _socialUsers.asStateFlow()
    internal val _socialUsersLoading = MutableStateFlow(false)
    val socialUsersLoading = _socialUsersLoading.asStateFlow()
    internal val _socialUsersLoadingMore = MutableStateFlow(false)
    val socialUsersLoadingMore = _socialUsersLoadingMore.asStateFlow()
    internal val _socialUsersError = MutableStateFlow<String?>(null)
    val socialUsersError = _socialUsersError.asStateFlow()
    internal val _socialUsersHasMore = MutableStateFlow(false)
    val socialUsersHasMore = _socialUsersHasMore.asStateFlow()

    /**
     * "mutual", "followers" or "following" select the list syncVisibleSocialUsers reloads; any
     * other value makes it return without changes.
     */
    internal var socialUsersKind = ""
    /**
     * Whose list is shown; syncVisibleSocialUsers skips the reload while it is blank.
     */
    internal var socialUsersOwnerId = ""
    internal val _accountSecurity = MutableStateFlow<AccountSecurity?>(null)
    val accountSecurity = _accountSecurity.asStateFlow()
    internal val _accountSecurityLoading = MutableStateFlow(false)
    val accountSecurityLoading = _accountSecurityLoading.asStateFlow()
    internal val _accountSecurityError = MutableStateFlow<String?>(null)
    val accountSecurityError = _accountSecurityError.asStateFlow()
    internal val _accountSecurityActionBusy = MutableStateFlow(false)
    val accountSecurityActionBusy = _accountSecurityActionBusy.asStateFlow()
    /**
     * Filled sorted through SkuPriceTieBreakComparator wrapped around SkuSortOrderComparator, by
     * loadStartupSkus and loadSkus.
     */
    internal val _skus = MutableStateFlow<List<SkuItem>>(emptyList())
    val skus = _skus.asStateFlow()
    internal val _creatorStudio = MutableStateFlow(CreatorStudioUiState())
    val creatorStudio = _creatorStudio.asStateFlow()
    internal val _creatorStudioMetricDetail = MutableStateFlow<PortalMetric?>(null)
    /** The metric the studio's metric detail page shows. */
    val creatorStudioMetricDetail = _creatorStudioMetricDetail.asStateFlow()
    internal val _silentTab = MutableStateFlow<Tab?>(null)
    /** A tab the shell turns to without recording it in the tab history. */
    val silentTab = _silentTab.asStateFlow()
    internal val _systemMessages = MutableStateFlow<List<SystemMessage>>(emptyList())
    val systemMessages: StateFlow<List<SystemMessage>> = _systemMessages
    internal val _systemMessagesLoading = MutableStateFlow(false)
    val systemMessagesLoading = _systemMessagesLoading.asStateFlow()
    internal val _systemMessagesError = MutableStateFlow<String?>(null)
    val systemMessagesError = _systemMessagesError.asStateFlow()
    /**
     * Set from the server's unread count, or from the local messages in preview, and set to 0 when
     * signed out or offline.
     */
    internal val _notificationUnreadCount = MutableStateFlow(0L)
    val notificationUnreadCount = _notificationUnreadCount.asStateFlow()
    /**
     * Replaced with the counts of each page receivedLikes reads.
     */
    internal val _receivedLikeCounts = MutableStateFlow(ReceivedLikeCounts(0, 0, 0, 0))
    val receivedLikeCounts = _receivedLikeCounts.asStateFlow()
    /**
     * Replaced by refreshDirectConversations and the reconcile loop; the unread total below is
     * recomputed from it each time.
     */
    internal val _directConversations = MutableStateFlow<List<DirectMessageConversation>>(emptyList())
    val directConversations = _directConversations.asStateFlow()
    internal val _directConversationsLoading = MutableStateFlow(false)
    val directConversationsLoading = _directConversationsLoading.asStateFlow()
    internal val _directConversationsLoadingMore = MutableStateFlow(false)
    val directConversationsLoadingMore = _directConversationsLoadingMore.asStateFlow()
    internal val _directConversationsError = MutableStateFlow<String?>(null)
    val directConversationsError = _directConversationsError.asStateFlow()
    internal val _directConversationsHasMore = MutableStateFlow(false)
    val directConversationsHasMore = _directConversationsHasMore.asStateFlow()
    /**
     * Always the sum of the conversations' unread counts at the time they were last set, not a
     * separate server figure.
     */
    internal val _directUnreadCount = MutableStateFlow(0L)
    val directUnreadCount = _directUnreadCount.asStateFlow()
    /**
     * The open chat; null when no chat is open.
     */
    internal val _directChatTarget = MutableStateFlow<DirectChatTarget?>(null)
    val directChatTarget = _directChatTarget.asStateFlow()
    /**
     * Synced messages in server order, followed by local messages that are still sending or have
     * failed.
     */
    internal val _directThread = MutableStateFlow<List<DirectMessage>>(emptyList())
    val directThread = _directThread.asStateFlow()

    /**
     * Unsent text per conversation id; sendDirectMessage removes the entry once it has queued the
     * message.
     */
    internal val _directDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
    val directDrafts = _directDrafts.asStateFlow()
    /**
     * The file picked per conversation id; setDirectAttachment deletes a replaced file's local
     * copy.
     */
    internal val _directAttachments = MutableStateFlow<Map<String, CommunityMediaFile>>(emptyMap())
    val directAttachments = _directAttachments.asStateFlow()
    private val _directThreadLoading = MutableStateFlow(false)
    val directThreadLoading = _directThreadLoading.asStateFlow()
    private val _directThreadLoadingOlder = MutableStateFlow(false)
    val directThreadLoadingOlder = _directThreadLoadingOlder.asStateFlow()
    private val _directThreadError = MutableStateFlow<String?>(null)
    val directThreadError = _directThreadError.asStateFlow()
    private val _directThreadHasMore = MutableStateFlow(false)
    val directThreadHasMore = _directThreadHasMore.asStateFlow()
    /**
     * Replaced from each thread page, send result and block change; it starts as unavailable.
     */
    private val _directPolicy = MutableStateFlow(DirectMessagePolicy.unavailable)
    val directPolicy = _directPolicy.asStateFlow()
    private val _directSending = MutableStateFlow(false)
    val directSending = _directSending.asStateFlow()
    private val _directRecalling = MutableStateFlow(false)
    val directRecalling = _directRecalling.asStateFlow()
    internal val _directBlockBusy = MutableStateFlow(false)
    val directBlockBusy = _directBlockBusy.asStateFlow()
    internal val _directConversationActionBusy = MutableStateFlow(false)
    val directConversationActionBusy = _directConversationActionBusy.asStateFlow()

    /**
     * Serialises conversation list reads, so two refreshes never fetch the list at once.
     */
    private val directConversationRefreshMutex = Mutex()
    /**
     * Held by refreshSystemMessages, syncVisibleNotifications and systemMessageAction, so a
     * mark-read, a delete and a reload never interleave their reads and writes.
     */
    private val systemMessageRefreshMutex = Mutex()
    /**
     * Pairs of account version and action key in flight; systemMessageAction ignores a second
     * request with the same pair until the first has finished.
     */
    internal val systemMessageActions = mutableSetOf<Pair<Long, String>>()
    /**
     * Serialises reads of the open thread.
     */
    private val directThreadRefreshMutex = Mutex()
    /**
     * The realtime loop keeps running only while this is true; pauseDirectMessageTransport clears
     * it and startDirectMessageTransport sets it.
     */
    internal var directAppForeground = true

    /**
     * Disabled until the transport first runs; pause moves any other state to Paused.
     */
    internal val _directRealtimeState = MutableStateFlow(DirectMessageRealtimeState.Disabled)
    val directRealtimeState = _directRealtimeState.asStateFlow()
    internal val _profileWorks = MutableStateFlow<List<AppListing>>(emptyList())
    val profileWorks = _profileWorks.asStateFlow()
    internal val _profileWorksLoading = MutableStateFlow(false)
    val profileWorksLoading = _profileWorksLoading.asStateFlow()
    internal val _profileWorksError = MutableStateFlow<String?>(null)
    val profileWorksError = _profileWorksError.asStateFlow()
    internal val _profilePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    val profilePosts = _profilePosts.asStateFlow()
    internal val _profilePostsLoading = MutableStateFlow(false)
    val profilePostsLoading = _profilePostsLoading.asStateFlow()
    internal val _profilePostsLoadingMore = MutableStateFlow(false)
    val profilePostsLoadingMore = _profilePostsLoadingMore.asStateFlow()
    internal val _profilePostsError = MutableStateFlow<String?>(null)
    val profilePostsError = _profilePostsError.asStateFlow()
    internal val _profilePostsHasMore = MutableStateFlow(false)
    val profilePostsHasMore = _profilePostsHasMore.asStateFlow()
    internal val _searchResults = MutableStateFlow<List<AppListing>>(emptyList())
    val searchResults = _searchResults.asStateFlow()
    internal val _searchLoading = MutableStateFlow(false)
    val searchLoading = _searchLoading.asStateFlow()
    internal val _searchError = MutableStateFlow<String?>(null)
    val searchError = _searchError.asStateFlow()
    internal val _authorApps = MutableStateFlow<List<AppListing>>(emptyList())
    val authorApps = _authorApps.asStateFlow()
    internal val _authorAppsLoading = MutableStateFlow(false)
    val authorAppsLoading = _authorAppsLoading.asStateFlow()
    internal val _authorAppsError = MutableStateFlow<String?>(null)
    val authorAppsError = _authorAppsError.asStateFlow()
    internal val _authorProfile = MutableStateFlow<UserSocialProfile?>(null)
    val authorProfile = _authorProfile.asStateFlow()
    internal val authorFollowBusy = mutableSetOf<Pair<Long, String>>()

    internal val authorFollowRevisions = mutableMapOf<String, Long>()
    internal val authorFollowReads = mutableMapOf<String, Long>()
    internal val authorFollowLoads = mutableSetOf<Pair<Long, String>>()
    internal val _authorFollowMap = MutableStateFlow<Map<String, UserSocialProfile>>(emptyMap())
    val authorFollowMap = _authorFollowMap.asStateFlow()
    internal val _listingDetail = MutableStateFlow<AppDetail?>(null)
    val listingDetail = _listingDetail.asStateFlow()
    private val _listingDetailLoading = MutableStateFlow(false)
    val listingDetailLoading = _listingDetailLoading.asStateFlow()

    private val _listingDetailError = MutableStateFlow(false)
    val listingDetailError = _listingDetailError.asStateFlow()
    internal val _listingReviews = MutableStateFlow<List<AppReview>>(emptyList())
    val listingReviews = _listingReviews.asStateFlow()
    internal val _reviewStats = MutableStateFlow(ReviewStats(0, 0.0))
    val reviewStats = _reviewStats.asStateFlow()

    internal val _reviewTotal = MutableStateFlow(0L)
    val reviewTotal = _reviewTotal.asStateFlow()
    internal val _myReview = MutableStateFlow<AppReview?>(null)
    val myReview = _myReview.asStateFlow()
    internal val _reviewReplies = MutableStateFlow<Map<String, List<com.obrivex.android.platform.AppReviewReply>>>(emptyMap())
    val reviewReplies = _reviewReplies.asStateFlow()
    /**
     * Tracks local changes to work counters. Readers take snapshot() before a request and pass it
     * to merge and confirm afterwards, so counts changed locally during the request are not lost.
     */
    internal val workMetricUpdates = WorkMetricUpdates()
    internal val workMetricsRevision = workMetricUpdates.changes
    internal val communityMetricUpdates = CommunityMetricUpdates()
    internal val communityMetricsRevision = communityMetricUpdates.changes
    /**
     * Works like the metric stores, but for comment likes: readBulletPage and
     * readCommunityCommentPage merge each comment against a snapshot taken before the read.
     */
    internal val commentLikeUpdates = CommentLikeUpdates()

    /**
     * Loads one work's detail for ListingDetailRequestController. A missing runtime or API gives
     * null, and an account switch during the read throws CancellationException so the old
     * account's detail is never published.
     */
    internal var listingDetailRequests = ListingDetailRequestController(
        scope = viewModelScope,
        loadDetail = { id ->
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
        onDetailChanged = { _listingDetail.value = it },
        onLoadingChanged = { _listingDetailLoading.value = it },
        onErrorChanged = { _listingDetailError.value = it },
    )
    /**
     * Work comments keyed by listing id; a key exists only once that work's comments were loaded,
     * which syncVisibleWorkComments relies on.
     */
    internal val _bullets = MutableStateFlow<Map<String, List<BulletComment>>>(emptyMap())
    val bullets = _bullets.asStateFlow()
    internal val _bulletsLoading = MutableStateFlow<Set<String>>(emptySet())
    val bulletsLoading = _bulletsLoading.asStateFlow()
    internal val _bulletPages = MutableStateFlow<Map<String, BulletCommentPage>>(emptyMap())
    val bulletPages = _bulletPages.asStateFlow()
    /**
     * Per-work comment order; commentOrder falls back to MIXED when a work has none.
     */
    internal val _bulletOrders = MutableStateFlow<Map<String, WorkCommentOrder>>(emptyMap())
    val bulletOrders = _bulletOrders.asStateFlow()

    /**
     * A per-work load counter. selectCommentOrder and syncVisibleWorkComments raise it, and a page
     * loop stops as soon as a newer load has raised it again.
     */
    internal val bulletLoadSerial = mutableMapOf<String, Long>()
    /**
     * Pairs of account version and listing id whose comment resync is running, so one work is not
     * resynced twice at once.
     */
    private val bulletSyncLoads = mutableSetOf<Pair<Long, String>>()
    internal val workReactions = WorkReactionQueue(viewModelScope)
    internal val pendingWorkReactions = workReactions.pending
    internal val workActionRequests = mutableSetOf<Pair<Long, String>>()
    internal val workActionRevision = mutableMapOf<String, Long>()
    internal val workActionReadSerial = mutableMapOf<String, Long>()
    internal val workActionLoads = mutableSetOf<Pair<Long, String>>()
    internal val _bulletErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val bulletErrors = _bulletErrors.asStateFlow()

    // listing id -> (liked, favorited)
    internal val _listingActions = MutableStateFlow<Map<String, Pair<Boolean, Boolean>>>(emptyMap())
    val listingActions = _listingActions.asStateFlow()

    // ── Community ─────────────────────────────────────────────────
    internal val _communityCategories = MutableStateFlow<List<CommunityCategory>>(emptyList())
    val communityCategories = _communityCategories.asStateFlow()
    internal val _communityWorkId = MutableStateFlow("")
    val communityWorkId = _communityWorkId.asStateFlow()
    internal val _communityPostType = MutableStateFlow(CommunityPostType.DISCUSSION)
    val communityPostType: StateFlow<CommunityPostType> = _communityPostType

    /**
     * Ids of comments whose like request is in flight; likePublicComment ignores a comment already
     * here, and the visible-work and community syncs skip while any are present.
     */
    internal val _communityAccountVersion = MutableStateFlow(0L)
    val communityAccountVersion = _communityAccountVersion.asStateFlow()
    internal val _commentLikesBusy = MutableStateFlow<Set<String>>(emptySet())
    val commentLikesBusy: StateFlow<Set<String>> = _commentLikesBusy
    internal val _communityPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    /**
     * Empty until an author is picked. Cleared whenever the selected work changes, and sent as
     * authorId with each community post request.
     */
    internal val _communityAuthorFilter = MutableStateFlow("")
    val communityAuthorFilter: StateFlow<String> = _communityAuthorFilter
    internal val _communityPostLikesBusy = MutableStateFlow<Set<String>>(emptySet())
    val communityPostLikesBusy: StateFlow<Set<String>> = _communityPostLikesBusy
    val communityPosts: StateFlow<List<CommunityPostSummary>> = _communityPosts
    internal val _communityCapabilities = MutableStateFlow(MobileCapabilities())
    val communityCapabilities = _communityCapabilities.asStateFlow()
    /**
     * 0, 7 or 30; selectCommunityDays ignores any other value, so a request for 14 leaves the
     * filter unchanged.
     */
    internal val _communityDays = MutableStateFlow(0)
    val communityDays: StateFlow<Int> = _communityDays
    internal val _communitySort = MutableStateFlow(CommunitySort.LATEST)
    val communitySort: StateFlow<CommunitySort> = _communitySort
    /**
     * "PLAYER" or "CREATOR", the two values selectCommunityExchangeSection accepts.
     */
    internal val _communityExchangeSection = MutableStateFlow("PLAYER")
    val communityExchangeSection: StateFlow<String> = _communityExchangeSection
    internal val _communityCategory = MutableStateFlow("")
    val communityCategory: StateFlow<String> = _communityCategory
    internal val _communityQuery = MutableStateFlow("")
    val communityQuery: StateFlow<String> = _communityQuery
    internal val _communityFeedLoading = MutableStateFlow(false)
    val communityFeedLoading = _communityFeedLoading.asStateFlow()
    internal val _communityFeedLoadingMore = MutableStateFlow(false)
    val communityFeedLoadingMore = _communityFeedLoadingMore.asStateFlow()
    internal val _communityFeedError = MutableStateFlow<String?>(null)
    val communityFeedError = _communityFeedError.asStateFlow()
    internal val _communityHasMore = MutableStateFlow(false)

    /** The design mock data as local data source. */
    internal val localData: LocalDemoDataSource
        get() = DesignMockData

    /**
     * True whenever DesignMockData is enabled; the feed, community and sync paths use the same
     * flag to skip network work.
     */
    val localPreviewContentActive: Boolean get() = localPreviewContentEnabled()
    val communityHasMore = _communityHasMore.asStateFlow()

    internal val _communitySelectedPost = MutableStateFlow<CommunityPost?>(null)
    val communitySelectedPost = _communitySelectedPost.asStateFlow()
    internal val _communityDetailLoading = MutableStateFlow(false)
    val communityDetailLoading = _communityDetailLoading.asStateFlow()
    internal val _communityDetailError = MutableStateFlow<String?>(null)
    val communityDetailError = _communityDetailError.asStateFlow()
    internal val _communityComments = MutableStateFlow<List<CommunityComment>>(emptyList())
    val communityComments: StateFlow<List<CommunityComment>> = _communityComments
    internal val _communityCommentsLoading = MutableStateFlow(false)
    val communityCommentsLoading = _communityCommentsLoading.asStateFlow()
    internal val _communityCommentsLoadingMore = MutableStateFlow(false)
    val communityCommentsLoadingMore = _communityCommentsLoadingMore.asStateFlow()
    internal val _communityCommentsError = MutableStateFlow<String?>(null)
    val communityCommentsError = _communityCommentsError.asStateFlow()
    internal val _communityCommentsHasMore = MutableStateFlow(false)
    val communityCommentsHasMore = _communityCommentsHasMore.asStateFlow()
    internal val _communitySubmitting = MutableStateFlow(false)
    val communitySubmitting = _communitySubmitting.asStateFlow()
    internal val _communityLastSubmission = MutableStateFlow<CommunitySubmission?>(null)
    val communityLastSubmission = _communityLastSubmission.asStateFlow()
    internal val _communitySubmissionError = MutableStateFlow<String?>(null)
    val communitySubmissionError = _communitySubmissionError.asStateFlow()
    /**
     * Keys of the form "accountVersion:postId" for feed likes in flight. The version in the key
     * lets a like started under another account proceed.
     */
    internal val communityInteractionInFlight = mutableSetOf<String>()
    internal val _communityDeletionBusy = MutableStateFlow<Set<String>>(emptySet())
    val communityDeletionBusy = _communityDeletionBusy.asStateFlow()
    internal val communityDeletionInFlight = mutableSetOf<String>()
    internal val carrierConfigRequests = AccountRequestGuard()

    /**
     * A 1 followed by exactly ten digits, so eleven digits in all; a number with a "+86" prefix or
     * spaces does not match until normalised.
     */
    internal val phonePattern = Regex("^1\\d{10}$")
    /**
     * Author id to nickname, filled by hydrateAuthorNicknames and read by applyNicknamesToFeed;
     * entries stay once set.
     */
    internal val authorNicknameCache = mutableMapOf<String, String>()

    /**
     * Startup progress climbs through fixed checkpoints: 0.06, then 0.14 once the runtime exists,
     * and later 0.46, 0.68, 0.82 from the child coroutines. Those children run concurrently,
     * so their checkpoints can arrive in any order relative to each other.
     */
    init {
        // Every startup step runs in this one coroutine and its children, so clearing the view
        // model cancels them all.
        viewModelScope.launch {
            setStartupProgress(0.06f)
            // Suspends until the runtime exists. An action called before this returns finds
            // runtime null and does nothing.
            val rt = provideAppRuntime()
            runtime = rt
            // Needs the auth store, so it can only run once runtime is assigned.
            syncPlayHistoryOwner()
            setStartupProgress(0.14f)

            // Preview mode fills every flow from DesignMockData and returns, so no network step is
            // started.
            if (DesignMockData.enabled) {
                applyDesignMockData()
                setStartupProgress(1f)
                _ready.value = true
                return@launch
            }

            // The startup steps: the feed starts at once, the account (session restore, then the
            // account refresh) and the SKUs wait for the feed, the categories never wait.
            val feedJob = launch {
                // Its Job is passed to the account and SKU steps, which wait on it; the categories
                // step does not receive it.
                startupFeedStep(this@AppViewModel, rt)
                setStartupProgress(0.68f)
            }
            launch {
                startupAccountStep(this@AppViewModel, rt, feedJob)
                // Read after the session restore, so it reflects the restored login.
                _loggedIn.value = rt.authStore.isLoggedIn()
                setStartupProgress(0.46f)
                // Session-bound work follows the app's foreground from here on, with the session restored.
                watchAppForeground(this@AppViewModel, rt)
            }
            launch {
                startupCategoriesStep(this@AppViewModel, rt)
                setStartupProgress(0.82f)
            }
            // Waits for the feed, like the account step, and sets no progress checkpoint.
            launch { startupSkuStep(this@AppViewModel, rt, feedJob) }
            // For the view model's lifetime: the account session's changes (the app's foreground is
            // watched from the account step, once the session is restored).
            launch { watchAccountSession(this@AppViewModel, rt) }

            // uiSetting can return null, so the default status is applied again.
            _status.value = rt.uiSetting("user_status", "在线") ?: "在线"
            // Example: a binding id "android-abc" becomes "abc"; an id without the prefix is kept
            // whole.
            _wovanId.value = rt.config.bindingDeviceId.removePrefix("android-")

            // These two lines do not join the child coroutines, so ready can become true before
            // the feed, account, categories or SKUs have finished.
            setStartupProgress(1f)
            _ready.value = true
        }
    }

    /** Runs [block] against the platform API, scoped to the account that was active when it started. */
    internal suspend fun <T> communityRequest(
        requireLogin: Boolean = false,
        block: suspend (PlatformApi) -> T,
    ): T {
        // Throws IllegalStateException with the "not ready" message when runtime is null.
        // accountScopedRequest receives a reader of the account version, which ties the call's
        // result to that account.
        val service = checkNotNull(this.runtime) { "服务尚未准备好" }
        return accountScopedRequest({ service.authStore.accountVersion }) {
            service.withPlatformApi(requireLogin, block)
        }
    }

    /**
     * Liking a public comment: offline shows a login toast, a comment already in flight is
     * ignored, and the server call runs in a new coroutine. The count argument is not used here.
     */
    fun likePublicComment(id: String, liked: Boolean, count: Long) {
        val service = runtime ?: return
        if (!service.isOnline()) {
            showToast("请先登录后点赞")
            return
        }
        if (id in _commentLikesBusy.value) return
        // Captured before launch so the package-level function can tell whether the account
        // changed during its request.
        val accountVersion = service.authStore.accountVersion
        _commentLikesBusy.value = _commentLikesBusy.value + id

        // The like is confirmed, applied and on failure reloaded by LikePublicComment.
        viewModelScope.launch { confirmPublicCommentLike(accountVersion, service, id, liked) }
    }

    fun selectWorkCommunity(id: String, type: CommunityPostType = CommunityPostType.DISCUSSION) {
        // Selecting the same work and post type again does nothing, so the feed is not reloaded
        // needlessly.
        if (_communityWorkId.value == id && _communityPostType.value == type) return
        if (_communityWorkId.value != id) {
            _communityAuthorFilter.value = ""
        }
        // Sort resets to LATEST only when switching to a different, non-blank work; clearing the
        // work to blank keeps the current sort.
        if (id.isNotBlank() && _communityWorkId.value != id) {
            _communitySort.value = CommunitySort.LATEST
        }
        _communityWorkId.value = id
        _communityPostType.value = type
        _communityCategory.value = ""
        _communityQuery.value = ""
        // Cleared before the refresh, so the old work's posts are never shown under the new
        // selection.
        _communityPosts.value = emptyList()
        refreshCommunity()
    }

    fun selectCommunityAuthor(authorId: String) {
        // The author filter only applies inside a work's board; with no work selected the call is
        // ignored.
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
        // The post must be in the loaded feed; an unknown id does nothing.
        val summary = _communityPosts.value.firstOrNull { it.id == postId } ?: return
        val accountVersion = service.authStore.accountVersion
        val key = "$accountVersion:$postId"
        // A null likedByMe means the liked state is unknown, so nothing is sent. add returns false
        // when the same key is already in flight, which makes a double tap a no-op.
        if (summary.likedByMe != null && communityInteractionInFlight.add(key)) {
            _communityPostLikesBusy.value = _communityPostLikesBusy.value + postId
            // Calls the five-argument likeCommunityFeedPost, not this member, passing the key so
            // it can be freed when the request ends.
            viewModelScope.launch { likeCommunityFeedPost(accountVersion, service, postId, key, summary) }
        }
    }

    fun selectCommunityDays(days: Int) {
        if (days in setOf(0, 7, 30) && days != _communityDays.value) {
            _communityDays.value = days
            _communityPosts.value = emptyList()
            refreshCommunity()
        }
    }

    fun selectCommunityExchangeSection(section: String) {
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

    fun recordTaojinSession(sessionId: String) {
        val rt = runtime ?: return
        if (!rt.isOnline()) return
        val version = rt.authStore.accountVersion
        // Fire and forget: the record is skipped if the account changed before the coroutine ran,
        // and any failure is dropped by runCatching.
        viewModelScope.launch {
            if (version == rt.authStore.accountVersion) runCatching { rt.api.recordTaojinSession(sessionId) }
        }
    }

    /**
     * Fills every flow from DesignMockData and marks all loading flags false and all lists as
     * having no more pages, so no paging request starts.
     */
    internal fun applyDesignMockData() {
        val preview = DesignMockData
        _loggedIn.value = true
        _wovanId.value = "design-preview"
        _status.value = "设计预览"
        _profile.value = preview.profile
        _categories.value = preview.categories
        _feed.value = preview.listings
        _feedLoading.value = false
        _feedError.value = null
        // feedPage 1 with feedEnded true stops loadMoreFeed from asking for more.
        feedPage = 1
        feedEnded = true

        _communityCategories.value = preview.communityCategories
        _communityPosts.value = preview.communityPosts
        _communityFeedLoading.value = false
        _communityFeedLoadingMore.value = false
        _communityFeedError.value = null
        _communityHasMore.value = false
        communityNextCursor = null

        _profileWorks.value = preview.profileWorks
        _profileWorksLoading.value = false
        _profileWorksError.value = null
        _profilePosts.value = preview.communityPosts
        _profilePostsLoading.value = false
        _profilePostsLoadingMore.value = false
        _profilePostsError.value = null
        _profilePostsHasMore.value = false
        _myFavorites.value = preview.favorites
        _myLikes.value = preview.likes
        _myActivity.value = emptyList()
        _myContentStatus.value = listOf("likes", "favorites", "likedPosts", "favoritePosts", "activity")
            .associateWith { null }
        _mySocialProfile.value = UserSocialProfile(
            userId = preview.profile.id.toString(),
            username = preview.profile.username,
            nickname = preview.profile.nickname,
            avatarUrl = preview.profile.avatarUrl,
            followingCount = 0,
            followerCount = preview.profile.followerCount,
            mutualCount = 0,
            followingByMe = false,
            followsMe = false,
            mutual = false,
            bio = preview.profile.bio,
            workCount = preview.profile.workCount,
            postCount = preview.profile.postCount,
        )
        _socialUsers.value = emptyList()
        _socialUsersLoading.value = false
        _socialUsersLoadingMore.value = false
        _socialUsersError.value = null
        _socialUsersHasMore.value = false
        _authorFollowMap.value = preview.socialUsers.associateBy { it.userId }

        _directConversations.value = preview.conversations
        // Shows the thread of the first preview conversation; first() throws
        // NoSuchElementException if the preview has no conversations.
        _directThread.value = preview.directThreadFor(preview.conversations.first())
        _directConversationsLoading.value = false
        _directConversationsLoadingMore.value = false
        _directThreadLoading.value = false
        _directThreadLoadingOlder.value = false
        _directConversationsError.value = null
        _directThreadError.value = null
        _directConversationsHasMore.value = false
        _directThreadHasMore.value = false
        // The same sum rule the live paths use, applied to the preview conversations.
        _directUnreadCount.value = preview.conversations.sumOf { it.unreadCount }
        _directPolicy.value = preview.directPolicy
        _directRealtimeState.value = preview.realtimeState

        _listingActions.value = preview.listings.associate { listing ->
            listing.id to ((listing.likes > 1000L) to (listing.favorites > 500L))
        }
        _bullets.value = preview.bulletComments
    }

    internal fun setStartupProgress(value: Float) {
        // Clamped to 0..1 and applied only when larger. Example: if 0.68 arrives before 0.46, the
        // later 0.46 is ignored, so the bar never moves back.
        val next = value.coerceIn(0f, 1f)
        if (next > _startupProgress.value) {
            _startupProgress.value = next
        }
    }

    internal suspend fun refreshStartupAccount(rt: AppRuntime) {
        // Offline there is no account to refresh, so no request is taken from the guard.
        if (!rt.isOnline()) return

        val request = accountRefreshRequests.begin(rt.authStore) ?: return
        refreshAccountSnapshot(rt, request)
    }

    /**
     * Loads categories for startup and for reloadCategories; the force flag is passed to
     * fetchCategories.
     */
    internal suspend fun loadStartupCategories(rt: AppRuntime, forceRefresh: Boolean = false) {
        _categoriesLoading.value = true
        _categoriesError.value = null
        try {
            _categories.value = rt.api.fetchCategories(forceRefresh)
        } catch (exception: CancellationException) {
            // Rethrown so cancelling the scope still stops the coroutine; any other failure
            // becomes the retry message below.
            throw exception
        } catch (_: Exception) {
            _categoriesError.value = "分类加载失败，请重试"
        } finally {
            _categoriesLoading.value = false
        }
    }

    internal suspend fun refreshStartupFeed(rt: AppRuntime) {
        // The preview feed is the local listings filtered by the selected category. When the
        // filter matches nothing the whole list is shown.
        if (localPreviewContentEnabled()) {
            val categoryId = _selectedCategoryId.value
            val localItems = if (categoryId.isNullOrBlank()) {
                localData.listings
            } else {
                localData.listings.filter { it.categoryCode == categoryId || it.categoryName == categoryId }
                    .ifEmpty { localData.listings }
            }
            _feed.value = localItems
            _feedLoading.value = false
            _feedError.value = null
            feedPage = 1
            feedEnded = true
            return
        }

        _feedLoading.value = true
        _feedError.value = null
        // A new seed per startup load; coerceAtLeast(0) replaces a negative random value with 0.
        storeFeedSeed = kotlin.random.Random.nextLong().coerceAtLeast(0L)
        val initialLoad = runCatching {
            loadStoreFeedWindow(rt = rt, startPage = 1)
        }
        // A successful window replaces the feed and records where paging continues; the nickname
        // lookup starts after that.
        initialLoad.getOrNull()?.let { result ->
            if (result.items.isEmpty() && localPreviewContentEnabled()) {
                applyLocalPreviewContent(includeCreator = false)
            } else {
                feedPage = result.page
                feedEnded = result.exhausted
                _feed.value = result.items
                hydrateAuthorNicknames(result.items)
            }
        }
        // Without preview content, the failure becomes a user message through feedFailureMessage.
        initialLoad.exceptionOrNull()?.let { exception ->
            if (localPreviewContentEnabled()) {
                applyLocalPreviewContent(includeCreator = false)
            } else {
                _feedError.value = feedFailureMessage(exception)
            }
        }
        // Cleared on both success and failure, since runCatching keeps exceptions from skipping
        // this line.
        _feedLoading.value = false
    }

    fun refreshProfile() {
        val appRuntime = runtime ?: return
        // Skipped offline and while a profile media upload runs, so its stage and result are not
        // overwritten.
        if (!appRuntime.isOnline() || _profileMediaStage.value != null) return
        val request = profileRefreshRequests.begin(appRuntime.authStore) ?: return
        // Noted before the read; a profile text save during the read raises profileRevision, and
        // the fetched profile is then dropped.
        val revision = profileRevision
        viewModelScope.launch {
            runCatching { appRuntime.api.fetchProfile() }
                .onSuccess {
                    // Both the account request and the text revision must still match; a failed
                    // fetch changes nothing.
                    if (request.isCurrent(appRuntime.authStore) && revision == profileRevision) {
                        applyProfile(request, it, appRuntime)
                    }
                }
        }
    }

    /**
     * Sets an official banner; the result and a message go to onDone. A second action while
     * another security action is busy is refused.
     */
    fun uploadOfficialProfileBanner(
        banner: OfficialProfileBanner,
        onDone: (ProfileMediaUpdateResult?, String) -> Unit,
    ) {
        val appRuntime = runtime ?: return onDone(null, "应用尚未初始化")
        if (!appRuntime.isOnline()) return onDone(null, "请先登录")
        if (_accountSecurityActionBusy.value) return onDone(null, "另一项操作正在进行")
        // When the guard refuses to start, the method returns without calling onDone.
        val request = profileMediaRequests.begin(appRuntime.authStore) ?: return
        _accountSecurityActionBusy.value = true
        // Makes any profile refresh already in flight stale, so its older profile cannot replace
        // the banner update.
        profileRefreshRequests.invalidate()
        _profileMediaStage.value = "正在设置官方背景"
        viewModelScope.launch {
            try {
                // Calls the four-argument overload; a null message from it is replaced by the
                // save-success string.
                uploadOfficialProfileBanner(request, appRuntime, banner) { result, message -> onDone(result, message ?: uiText(R.string.save_success)) }
            } finally {
                // Runs whether the upload succeeded, failed or was cancelled, so the guard is
                // freed.
                profileMediaRequests.finish(request)
            }
        }
    }

    fun consumeGameLoginRequest() {
        _gameLoginRequested.value = false
    }

    internal fun syncPlayHistoryOwner() {
        val authStore = runtime?.authStore ?: return
        // Signed out selects no owner; a login still pending uses an empty owner.
        val accountId = if (authStore.isLoggedIn()) {
            if (!authStore.isLoginPending()) {
                authStore.currentAuth()?.userId.orEmpty()
            } else {
                ""
            }
        } else {
            null
        }
        AppSettings.selectPlayHistoryOwner(accountId)
    }

    /**
     * Finishes a login that waits for the legal consents. It does nothing unless a login is
     * pending and the consents are accepted.
     */
    internal fun continuePendingLogin() {
        val appRuntime = runtime ?: return
        if (!appRuntime.authStore.isLoginPending() || !_legalConsent.value.accepted) return
        val request = loginRequests.begin(appRuntime.authStore) ?: return
        _login.value = _login.value.copy(
            busy = true,
            error = null,
        )
        viewModelScope.launch {
            try {
                // An account without a password (a new SMS sign-up) sets its first one before the
                // login completes: submitInitialPassword completes it.
                if (!appRuntime.api.loginHasPassword()) {
                    if (request.isCurrent(appRuntime.authStore)) _login.value = _login.value.copy(needsLegalConsent = false, needsInitialPassword = true)
                    return@launch
                }
                appRuntime.authStore.completeLogin()
                // Checked after completeLogin, since the user may have cancelled or switched
                // accounts while it ran.
                if (!request.isCurrent(appRuntime.authStore)) return@launch
                _loggedIn.value = appRuntime.authStore.isLoggedIn()
                syncPlayHistoryOwner()
                _login.value = _login.value.copy(busy = false, success = true, needsLegalConsent = false)
                // The same request is passed on, so the snapshot is dropped if the account changes
                // during it.
                refreshAccountSnapshot(appRuntime, request)
            } catch (failure: Exception) {
                if (request.isCurrent(appRuntime.authStore)) {
                    _login.value = _login.value.copy(
                        busy = false,
                        error = failure.message
                            ?: uiText(R.string.login_error_network),
                    )
                }
            } finally {
                // releaseBusy receives a lambda that reads the form's busy flag.
                releaseBusy(request, appRuntime) { _login.value.busy }
            }
        }
    }

    fun retryPendingLogin() {
        // Ignored while a login step is busy, so a retry cannot run two completions at once.
        if (_login.value.busy) return
        continuePendingLogin()
    }

    internal suspend fun downloadWorkApk(listing: AppListing) {
        // check throws IllegalStateException with the shown message; downloadApk turns that
        // message into a toast.
        check(listing.androidDownloadAvailable) { "作品尚未开放本地下载" }
        val appRuntime = checkNotNull(runtime) { "服务尚未就绪，请重试" }
        val accountVersion = appRuntime.authStore.accountVersion
        val request = appRuntime.api.requestApkDownload(listing.id)
        // If the coroutine was cancelled during the request, ensureActive throws before the
        // account is checked or the download is queued.
        currentCoroutineContext().ensureActive()
        // Only the account that asked for the download may receive it; a switch or a logout during
        // the request fails with "retry".
        check(
            accountVersion == appRuntime.authStore.accountVersion &&
                appRuntime.authStore.isLoggedIn(),
        ) { "账号已变化，请重试" }
        enqueueWorkApkDownload(request, listing.title)
    }

    internal fun isBackendEndpointUnavailable(error: Throwable): Boolean {
        // Examples: "Not Found", "HTTP 404" and "route not found" all count as unavailable; an
        // empty message does not.
        val text = error.message.orEmpty().trim()
        return text.equals("Not Found", ignoreCase = true) ||
            text.contains("404") ||
            text.contains("not found", ignoreCase = true)
    }

    internal fun feedFailureMessage(error: Throwable): String {
        val text = error.message.orEmpty().trim()
        val lowered = text.lowercase()
        // Lowercased substring checks. Example: "SSL handshake aborted" and "Read timeout" both
        // give the generic connection message, while other text is shown as it is.
        return if (
            "connection closed" in lowered ||
            "handshake" in lowered ||
            "ssl" in lowered ||
            "timeout" in lowered ||
            "eof" in lowered
        ) {
            "暂时无法连接线上服务，请稍后重试"
        } else {
            // A blank message falls back to the generic load-failure text.
            text.ifBlank { "作品加载失败" }
        }
    }

    fun setStatus(text: String) {
        _status.value = text
        // Persisted only when runtime exists; the flow changes either way.
        runtime?.setUiSetting("user_status", text)
    }

    fun updateProfile(
        username: String,
        nickname: String,
        bio: String,
        onDone: (Boolean, String) -> Unit = { _, _ -> },
    ) {
        val appRuntime = runtime ?: return onDone(false, "应用尚未初始化")
        if (!appRuntime.isOnline()) return onDone(false, "请先登录")
        val normalizedUsername = username.trim()
        // Example: "ab" and "user-01" fail, while "user_01" passes; the username is compared after
        // trimming.
        if (!normalizedUsername.matches(Regex("^[a-zA-Z0-9_]{3,16}$"))) {
            return onDone(false, "Wovoon 号需为 3–16 位字母、数字或下划线")
        }
        val displayName = nickname.trim()
        val profileBio = bio.trim()
        if (displayName.isBlank()) return onDone(false, "创作者名称不能为空")
        // Length counts UTF-16 units after trimming, so the bio limit is 300 units.
        if (displayName.length > 20) return onDone(false, "昵称需为 1–20 个字符")
        if (profileBio.length > 300) return onDone(false, "个人简介最多 300 个字符")
        // Validation failures call onDone at once; a refused guard returns without a callback.
        val request = profileTextRequests.begin(appRuntime.authStore) ?: return
        viewModelScope.launch {
            runCatching {
                appRuntime.api.updateProfileText(
                    normalizedUsername,
                    displayName,
                    profileBio,
                )
            }.onSuccess {
                if (!request.isCurrent(appRuntime.authStore)) return@onSuccess
                // Raised before the profile copy, so a refreshProfile started earlier sees a newer
                // revision and drops its older profile.
                profileRevision++
                _profile.value = _profile.value?.copy(username = normalizedUsername, nickname = displayName, bio = profileBio)
                // Uses the server's message when it is non-blank, otherwise a default.
                onDone(true, it.ifBlank { "资料已保存" })
            }.onFailure {
                if (request.isCurrent(appRuntime.authStore)) {
                    onDone(false, it.message ?: "保存失败")
                }
            }
        }
    }

    fun refreshAccountSecurity() {
        val appRuntime = runtime ?: return
        // Offline, the screen shows a login prompt instead of stale security data.
        if (!appRuntime.isOnline()) {
            _accountSecurity.value = null
            _accountSecurityError.value = "请先登录"
            _accountSecurityLoading.value = false
            return
        }
        // A load already in flight is reused instead of starting another.
        if (_accountSecurityLoading.value) return
        val request = securityReadRequests.begin(appRuntime.authStore) ?: return
        _accountSecurityLoading.value = true
        _accountSecurityError.value = null
        viewModelScope.launch {
            try {
                val security = appRuntime.api.accountSecurity()
                // A result for an account that is no longer current is dropped.
                if (request.isCurrent(appRuntime.authStore)) _accountSecurity.value = security
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                if (request.isCurrent(appRuntime.authStore)) {
                    _accountSecurityError.value = cause.message ?: uiText(R.string.account_security_load_failed)
                }
            } finally {
                // releaseBusy receives the loading flow; it runs on success, failure and
                // cancellation.
                releaseBusy(request, appRuntime, _accountSecurityLoading)
            }
        }
    }

    fun loadPasswordCaptcha(onDone: (HumanCaptcha?, String?) -> Unit) {
        val appRuntime = runtime ?: return onDone(null, "应用尚未初始化")
        if (!appRuntime.isOnline()) return onDone(null, "请先登录")
        val request = securityCaptchaRequests.begin(appRuntime.authStore) ?: return
        // LoadPasswordCaptchaCoroutine is built with the request and invoked, so it can check the
        // request against the auth store when the captcha arrives.
        viewModelScope.launch { LoadPasswordCaptchaCoroutine(request, appRuntime, onDone)() }
    }

    fun receivePendingWorkDeepLink(slug: String) {
        // A blank slug is ignored; any other slug is trimmed before it is stored.
        if (slug.isNotBlank()) _pendingWorkDeepLink.value = slug.trim()
    }

    /** The work a notification or link names by its slug or id, read from the platform. */
    internal suspend fun notificationListing(slug: String): AppListing =
        checkNotNull(runtime) { "服务尚未准备好" }.api.fetchListingBySlug(slug)

    fun consumePendingWorkDeepLink() {
        _pendingWorkDeepLink.value = null
    }

    fun requestOpenWorkInHome(listing: AppListing, startFullscreen: Boolean = false) {
        if (listing.id.isBlank()) return
        // The home navigation is reset first, so the target opens on the listing's detail rather
        // than on an earlier page.
        homeWorkNavigation.resetToDetail(listing)
        homeWorkOpenSequence += 1
        _homeWorkOpenTarget.value = HomeWorkOpenTarget(
            homeWorkOpenSequence,
            listing,
            startFullscreen,
        )
    }

    fun consumeHomeWorkOpenTarget(requestId: Long) {
        val current = _homeWorkOpenTarget.value
        // A newer target with another requestId survives a late consume of the older one.
        if (current?.requestId == requestId) _homeWorkOpenTarget.value = null
    }

    fun refreshAccount() {
        implRefreshAccount()
    }

    internal suspend fun refreshAccountSnapshot(rt: AppRuntime, request: AccountRequestGuard.Request?) {
        // A null request ends the call without reading anything.
        implRefreshAccountSnapshot(rt, request ?: return)
    }

    internal suspend fun <T> readMyContent(
        rt: AppRuntime,
        key: String,
        target: MutableStateFlow<T>,
        current: () -> Boolean = { true },
        load: suspend () -> T,
    ) {
        implReadMyContent(rt, key, target, current, load)
    }

    fun loadLegalDocument(type: String, force: Boolean = false) {
        // Example: " privacy " becomes "PRIVACY"; a type outside the five listed is ignored.
        val normalized = type.trim().uppercase()
        if (normalized !in setOf("TERMS", "PRIVACY", "CREATOR", "COMMUNITY", "HELP")) return
        // Without force, a document already loaded or being loaded is not fetched again.
        if (!force && (normalized in _legalDocuments.value || normalized in _legalDocumentLoading.value)) return
        val rt = runtime ?: return
        // Marked loading and its old error cleared before the launch, so the UI changes at once.
        _legalDocumentLoading.value += normalized
        _legalDocumentErrors.value -= normalized
        viewModelScope.launch {
            runCatching { rt.api.fetchPublicLegalDocument(normalized) }
                .onSuccess { document ->
                    _legalDocuments.value += (normalized to document)
                    _legalDocumentErrors.value -= normalized
                }
                .onFailure { throwable ->
                    _legalDocumentErrors.value += (normalized to (throwable.message ?: "正式文本加载失败"))
                }
            // Cleared after either outcome, so a failure can be retried.
            _legalDocumentLoading.value -= normalized
        }
    }

    fun updateAccountPreferences(
        personalizedRecommendations: Boolean,
        directMessagePolicy: String,
        onDone: (Boolean, String) -> Unit = { _, _ -> },
    ) {
        val rt = runtime ?: run {
            onDone(false, "应用尚未初始化")
            return
        }
        if (!rt.isOnline()) {
            onDone(false, "请先登录后再修改账号偏好")
            return
        }
        // Validation failures call onDone; a refused guard returns without calling it.
        val request = preferenceRequests.begin(rt.authStore) ?: return
        viewModelScope.launch {
            val snapshot = runCatching {
                rt.api.updateAccountPreferences(
                    recommendationOptOut = !personalizedRecommendations,
                    directMessagePolicy = directMessagePolicy,
                )
            }.getOrNull()
            // A result for an account that no longer matches is dropped, and onDone is not called.
            if (!request.matches(rt.authStore)) return@launch
            if (snapshot != null) {
                _profile.value = snapshot
                onDone(true, "账号偏好已保存")
            } else {
                onDone(false, "账号偏好保存失败，请稍后再试")
            }
        }
    }

    fun refreshLegalConsentStatus() {
        val rt = runtime ?: return
        // Checks the consent status only for a signed-in user or a login waiting on consent.
        if (!_loggedIn.value && !_login.value.needsLegalConsent) return
        // Skipped while a login step, a check or a submission is running, so their results do not
        // overwrite each other.
        if (_login.value.busy || _legalConsent.value.checking || _legalConsent.value.submitting) return

        val request = legalConsentRequests.begin(rt.authStore) ?: return
        _legalConsent.value = _legalConsent.value.copy(checking = true, error = null)
        viewModelScope.launch {
            try {
                val status = rt.api.legalConsentStatus()
                if (!request.matches(rt.authStore)) return@launch
                applyLegalConsentStatus(status)
            } catch (error: Throwable) {
                if (!request.matches(rt.authStore)) return@launch
                            // The failure keeps the earlier consent state and only ends the check
                            // with an error.
                            _legalConsent.update {
                                it.copy(
                                    checking = false,
                                    error = "正式条款状态刷新失败：${error.message ?: "请稍后再试"}",
                                )
                            }
            }
        }
    }

    fun acceptRequiredLegalConsents() {
        val rt = runtime ?: return
        // Ids come from the documents still missing; blank ids are dropped, and an empty list
        // means there is nothing to accept.
        val documentIds = _legalConsent.value.missing.map { it.id }.filter { it.isNotBlank() }
        if ((!_loggedIn.value && !_login.value.needsLegalConsent) || documentIds.isEmpty()) return
        if (_legalConsent.value.checking || _legalConsent.value.submitting || _login.value.busy) return

        val request = legalConsentRequests.begin(rt.authStore) ?: return
        _legalConsent.value = _legalConsent.value.copy(submitting = true, error = null)
        viewModelScope.launch {
            try {
                val status = rt.api.acceptLegalConsents(documentIds)
                if (!request.matches(rt.authStore)) return@launch
                applyLegalConsentStatus(status)
                // With every document accepted, a login waiting on consent completes.
                if (status.accepted) continuePendingLogin()
                if (!status.accepted) {
                    try {
                        implRefreshAccountSnapshot(rt, request)
                    } catch (error: Throwable) {
                        if (!request.matches(rt.authStore)) return@launch
                        // An unauthorized failure goes to applyAuthFailure rather than showing a
                        // consent error.
                        if (isUnauthorizedAuthFailure(error)) {
                            applyAuthFailure(error)
                            return@launch
                        }
                        // The consents were saved but the refresh failed, so the missing list from
                        // the accept call is kept with the error.
                        _legalConsent.value = LegalConsentUiState(
                            checking = false,
                            submitting = false,
                            accepted = false,
                            missing = status.missing,
                            error = "正式条款已同意；账号状态刷新失败：${error.message ?: "请稍后再试"}",
                        )
                    }
                }
            } catch (error: Throwable) {
                if (!request.matches(rt.authStore)) return@launch
                // An unauthorized failure ends the session path instead of showing a save error.
                if (isUnauthorizedAuthFailure(error)) {
                    applyAuthFailure(error)
                    return@launch
                }
                            _legalConsent.update {
                                it.copy(
                                    submitting = false,
                                    error = "正式条款保存失败：${error.message ?: "请稍后再试"}",
                                )
                            }
            }
        }
    }

    fun refreshFeed() {
        // Preview shows the local listings, filtered by category when one matches; no request is
        // sent.
        if (localPreviewContentEnabled()) {
            val categoryId = _selectedCategoryId.value
            _feed.value = if (!categoryId.isNullOrBlank()) {
                val filtered = localData.listings.filter { it.categoryCode == categoryId || it.categoryName == categoryId }
                filtered.ifEmpty { localData.listings }
            } else {
                localData.listings
            }
            _feedError.value = null
            _feedLoading.value = false
            feedPage = 1
            feedEnded = true
            return
        }
        val rt = runtime ?: return
        viewModelScope.launch {
            _feedLoading.value = true
            _feedError.value = null
            // 商店页刷新时生成新的非负随机种子。
            storeFeedSeed = Random.nextLong().coerceAtLeast(0L)
            runCatching {
                loadStoreFeedWindow(rt, 1)
            }.onSuccess { feedWindow ->
                if (feedWindow.items.isEmpty() && localPreviewContentEnabled()) {
                    applyLocalPreviewContent(includeCreator = false)
                } else {
                    feedPage = feedWindow.page
                    feedEnded = feedWindow.exhausted
                    _feed.value = feedWindow.items
                    hydrateAuthorNicknames(feedWindow.items)
                }
            }.onFailure { error ->
                if (localPreviewContentEnabled()) {
                    applyLocalPreviewContent(includeCreator = false)
                } else {
                    _feedError.value = feedFailureMessage(error)
                }
            }
            _feedLoading.value = false
        }
    }

    internal fun loadCategories() {
        reloadCategories()
    }

    fun reloadCategories() {
        val rt = runtime ?: return
        // A load already running is not started twice.
        if (_categoriesLoading.value) return
        viewModelScope.launch {
            // forceRefresh is true, so the cached category list is not reused.
            loadStartupCategories(rt, forceRefresh = true)
        }
    }

    fun selectCategory(id: String?) {
        // Choosing the selected category again only refreshes the feed.
        if (_selectedCategoryId.value == id) {
            refreshFeed()
            return
        }
        _selectedCategoryId.value = id
        // Cleared at once, with paging reopened, so the old category's works are not shown while
        // the new ones load.
        _feed.value = emptyList()
        feedEnded = false
        refreshFeed()
    }

    fun sendAccountDeletionSms(
        captcha: HumanCaptcha,
        answer: String,
        onDone: (PasswordSmsChallenge?, String?) -> Unit,
    ) {
        val rt = runtime ?: return onDone(null, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(null, "请先登录本人账号")
        runSecurityAction(rt, "注销验证码发送失败", onDone) {
            rt.api.sendAccountDeletionSms(captcha, answer)
        }
    }

    fun deleteAccount(
        code: String,
        confirmation: String,
        onDone: (Boolean, String?) -> Unit,
    ) {
        val rt = runtime ?: return onDone(false, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(false, "请先登录本人账号")
        // Needs the confirmation exactly "DELETE" and a code of exactly six ASCII digits, since
        // Regex.matches checks the whole string. Example: "12345" or "delete" are refused with the
        // hint below.
        if (confirmation == "DELETE" && Regex("[0-9]{6}").matches(code)) {
            runSecurityAction(
                rt,
                "无法确认注销结果，请检查账号状态后再试",
                { result, message ->
                    if (result != null) {
                        // A successful deletion logs out before onDone reports it.
                        logout()
                    }
                    onDone(result != null, message)
                },
            ) {
                rt.api.deleteAccount(code, confirmation)
            }
            return
        }
        onDone(false, "请填写 6 位注销验证码，并输入 DELETE 确认")
    }

    fun sendPasswordSms(
        captcha: HumanCaptcha,
        captchaAnswer: String,
        onDone: (PasswordSmsChallenge?, String?) -> Unit,
    ) {
        val rt = runtime ?: return onDone(null, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(null, "请先登录")
        // Counts the answer's length after trimming; example: "ab12" has four characters and is
        // refused.
        if (captchaAnswer.trim().length != 5) {
            onDone(null, "请输入 5 位图形验证码")
            return
        }
        runSecurityAction(rt, "密码验证码发送失败", onDone) {
            rt.api.sendPasswordSms(captcha.challengeId, captchaAnswer)
        }
    }

    fun changePassword(
        code: String,
        newPassword: String,
        confirmPassword: String,
        onDone: (Boolean, String?) -> Unit = { _, _ -> },
    ) {
        val rt = runtime ?: return onDone(false, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(false, "请先登录")
        // The first failing rule wins. Example: a 30-character password of Chinese characters
        // passes 8..72 but is 90 UTF-8 bytes, so the byte rule refuses it.
        val error = when {
            !Regex("[0-9]{6}").matches(code.trim()) -> "请输入 6 位短信验证码"
            newPassword.length !in 8..72 -> "新密码长度需为 8–72 个字符"
            newPassword.encodeToByteArray().size > 72 -> "新密码 UTF-8 编码后不能超过 72 字节"
            newPassword != confirmPassword -> "两次输入的新密码不一致"
            else -> null
        }
        if (error != null) {
            onDone(false, error)
            return
        }
        runSecurityAction(
            rt,
            "密码修改失败",
            { result, message ->
                if (result != null && result.updated) {
                    // The server can require a new login; the user is logged out before onDone.
                    if (result.reauthenticationRequired) {
                        logout()
                    }
                    onDone(true, if (result.reauthenticationRequired) "密码已更新，请重新登录" else null)
                } else {
                    onDone(false, message ?: "密码暂时没有更新成功，请稍后重试")
                }
            },
        ) {
            rt.api.changePassword(code, newPassword)
        }
    }

    fun submitIdentity(
        realName: String,
        idNumber: String,
        explicitConsent: Boolean,
        onDone: (IdentityVerification?, String?) -> Unit = { _, _ -> },
    ) {
        val rt = runtime ?: return onDone(null, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(null, "请先登录")
        val name = realName.trim()
        // Uppercasing lets a final lowercase "x" pass the check as "X".
        val id = idNumber.trim().uppercase()
        val error = when {
            name.length !in 2..64 -> "请输入真实姓名"
            // Seventeen digits followed by a digit or "X", eighteen characters in all.
            !Regex("^\\d{17}[0-9X]$").matches(id) -> "请输入 18 位居民身份证号码"
            !explicitConsent -> "请先同意实名认证说明"
            else -> null
        }
        if (error != null) {
            onDone(null, error)
            return
        }
        runSecurityAction(
            rt,
            "实名认证失败",
            { verification, message ->
                if (verification != null) {
                    // The new verification is applied at once; both refreshes then reload the
                    // server's view.
                    _accountSecurity.value = _accountSecurity.value?.copy(identity = verification)
                    refreshAccountSecurity()
                    refreshProfile()
                }
                onDone(verification, message)
            },
        ) {
            rt.api.submitIdentity(name, id, explicitConsent)
        }
    }

    // Runs one account security request at a time; ignored while another is in progress.
    internal fun <T> runSecurityAction(
        rt: AppRuntime,
        fallback: String,
        onDone: (T?, String?) -> Unit,
        action: suspend () -> T,
    ) {
        // A second security action while one is busy is ignored and gets no callback.
        if (_accountSecurityActionBusy.value) return
        val request = securityActionRequests.begin(rt.authStore) ?: return
        _accountSecurityActionBusy.value = true
        viewModelScope.launch {
            try {
                // The five-argument package-level runSecurityAction runs the action and reports to
                // onDone; the guard is freed here afterwards in every case.
                runSecurityAction(this@AppViewModel, request, action, onDone, fallback)
            } finally {
                securityActionRequests.finish(request)
            }
        }
    }

    fun uploadProfileMedia(
        kind: String,
        bytes: ByteArray,
        mime: String,
        onDone: (ProfileMediaUpdateResult?, String?) -> Unit = { _, _ -> },
    ) {
        // The order of checks sets which message the user sees: QA build, runtime, login, pending
        // moderation, then another busy action.
        if (isRestrictedInternalQaBuild()) {
            onDone(null, "内部 QA 包已关闭文件上传与发布功能")
            return
        }
        val rt = runtime ?: return onDone(null, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(null, "请先登录")
        if (profile.value?.profileModerationStatus == "PENDING_REVIEW") {
            onDone(null, "资料正在审核，通过后会自动同步，请稍后再更换")
            return
        }
        if (_accountSecurityActionBusy.value) {
            onDone(null, "另一项安全操作正在进行")
            return
        }
        // Busy is set before the guard begins, and cleared again when the guard refuses, so a
        // refusal does not leave the flag stuck.
        _accountSecurityActionBusy.value = true
        val owner = profileMediaRequests.begin(rt.authStore)
        if (owner == null) {
            _accountSecurityActionBusy.value = false
            return
        }
        // Stops an in-flight profile refresh from replacing the profile while media is uploading.
        profileRefreshRequests.invalidate()
        _profileMediaStage.value = "正在准备上传"
        viewModelScope.launch {
            try {
                uploadProfileMedia(owner, rt, kind, bytes, mime, onDone)
            } finally {
                profileMediaRequests.finish(owner)
            }
        }
    }

    internal suspend fun loadStartupSkus(rt: AppRuntime) {
        // A failed read leaves the SKUs unchanged.
        runCatching { rt.api.listSku() }.getOrNull()?.let { _skus.value = it.sortedWith(SkuPriceTieBreakComparator(SkuSortOrderComparator())) }
    }

    fun refreshSystemMessages(showLoading: Boolean = true, markReadOnEntry: Boolean = false, source: String? = null) {
        // Guest accounts have no system messages, so nothing is loaded or cleared.
        if (isGuestAccount()) return
        val rt = runtime ?: return
        // Preview offline shows the local messages, with the unread count taken from the ones not
        // yet read.
        if (localAccountContentEnabled() && !rt.isOnline()) {
            _systemMessages.value = localData.systemMessages
            _notificationUnreadCount.value = localData.systemMessages.count { !it.read }.toLong()
            _systemMessagesLoading.value = false
            _systemMessagesError.value = null
            return
        }
        // Signed out or offline clears the list; the connection error is shown only to a signed-in
        // user.
        if (!_loggedIn.value || !rt.isOnline()) {
            _systemMessages.value = emptyList()
            _notificationUnreadCount.value = 0L
            _systemMessagesLoading.value = false
            _systemMessagesError.value = if (_loggedIn.value) "暂时无法连接线上服务" else null
            return
        }
        // A refresh in flight is joined rather than repeated, but a mark-read on entry still
        // queues behind it on the mutex.
        if (_systemMessagesLoading.value && !markReadOnEntry) return
        if (showLoading) _systemMessagesLoading.value = true
        _systemMessagesError.value = null
        val accountVersion = rt.authStore.accountVersion
        val sessionGeneration = directSessionGeneration
        viewModelScope.launch {
            // The checks repeat under the mutex, since the user may have logged out or switched
            // while waiting for it.
            systemMessageRefreshMutex.withLock {
                // Results are dropped once the user logged out, switched session or changed account.
                if (!_loggedIn.value ||
                    sessionGeneration != directSessionGeneration ||
                    accountVersion != rt.authStore.accountVersion
                ) return@withLock
                val result = runCatching {
                    if (markReadOnEntry) {
                        // A null source marks every notification read. Otherwise only the unread
                        // ones whose source matches are marked, one call each.
                        if (source == null) {
                            rt.api.markAllNotificationsRead()
                        } else {
                            val targets = rt.api.unreadNotifications().filter {
                                !it.read && notificationSource(toSystemMessage(it)) == source
                            }
                            for (notification in targets) {
                                // Checked before each mark, so a logout in the middle of the loop
                                // stops further calls.
                                if (!_loggedIn.value ||
                                    sessionGeneration != directSessionGeneration ||
                                    accountVersion != rt.authStore.accountVersion
                                ) return@withLock
                                rt.api.markNotificationRead(notification.id)
                            }
                        }
                    }
                    val notifications = rt.api.notifications()
                    // An account switch after the read exits without applying it.
                    if (accountVersion != rt.authStore.accountVersion) return@withLock
                    notifications to rt.api.unreadNotificationCount()
                }
                result.onSuccess { (notifications, unreadCount) ->
                    if (_loggedIn.value &&
                        sessionGeneration == directSessionGeneration &&
                        accountVersion == rt.authStore.accountVersion
                    ) {
                        // Applied only if login, session and account all still match.
                        _systemMessages.value = notifications.map { toSystemMessage(it) }
                        _notificationUnreadCount.value = unreadCount
                        _systemMessagesError.value = null
                    }
                }
                result.exceptionOrNull()?.let { error ->
                    if (error is CancellationException) throw error
                    if (sessionGeneration == directSessionGeneration &&
                        accountVersion == rt.authStore.accountVersion
                    ) {
                        _systemMessagesError.value = error.message ?: "通知加载失败"
                        if (markReadOnEntry) {
                            // A failed mark-read also shows a toast, since the unread badge may
                            // now be wrong.
                            showToast("未读状态同步失败，请重新进入消息页重试")
                        }
                    }
                }
                if (sessionGeneration == directSessionGeneration &&
                    accountVersion == rt.authStore.accountVersion
                ) {
                    // The loading flag is cleared only for the same session and account; a switch
                    // leaves the flag to the new session's state.
                    _systemMessagesLoading.value = false
                }
            }
        }
    }

    suspend fun syncVisibleNotifications() {
        val runtime = runtime ?: return
        // Skipped while the state sync is busy, so it does not compete with that sync's reads.
        if (!_loggedIn.value || !runtime.isOnline() || runtime.api.stateSync.busy) return
        val value = runtime.authStore.accountVersion
        val generation = directSessionGeneration
        systemMessageRefreshMutex.withLock {
            // read() returns a check that stays true while the sync state the reload started with
            // still holds.
            val syncState = runtime.api.stateSync.read()
            // Results are applied only while the login, account and session are still the ones the sync started with.
            fun current() = _loggedIn.value && value == runtime.authStore.accountVersion &&
                generation == directSessionGeneration && syncState()
            // Checked before and after each call, so a result is written only while the same
            // login, account, session and sync state hold.
            if (!current()) return@withLock
            val loadedNotifications = runtime.api.notifications()
            if (!current()) return@withLock
            val loadedUnreadCount = runtime.api.unreadNotificationCount()
            if (!current()) return@withLock
            _systemMessages.value = loadedNotifications.map { toSystemMessage(it) }
            _notificationUnreadCount.value = loadedUnreadCount
            _systemMessagesError.value = null
        }
    }

    fun markSystemMessageRead(id: String) {
        // Skipped unless that message is in the list and unread.
        systemMessageAction("read:$id", needed = { _systemMessages.value.any { it.id == id && !it.read } }) {
            it.markNotificationRead(id)
        }
    }

    fun markAllSystemMessagesRead() {
        // Skipped when the unread count is already zero.
        systemMessageAction("read-all", needed = { _notificationUnreadCount.value > 0L }) {
            it.markAllNotificationsRead()
        }
    }

    fun deleteSystemMessage(id: String) {
        // Skipped when that message is no longer in the list.
        systemMessageAction("delete:$id", needed = { _systemMessages.value.any { it.id == id } }) {
            it.deleteNotification(id)
        }
    }

    // Runs an action at most once at a time per account version and key, then reloads the
    // system messages and unread count under the refresh mutex.
    internal fun systemMessageAction(
        key: String,
        needed: () -> Boolean,
        action: suspend (PlatformApi) -> Unit,
    ) {
        val currentRuntime = runtime ?: return
        if (!currentRuntime.isOnline()) return
        val version = currentRuntime.authStore.accountVersion
        // add returns false for an action already running for this account and key, so a repeat
        // tap is ignored.
        if (!systemMessageActions.add(version to key)) return
        viewModelScope.launch {
            try {
                systemMessageRefreshMutex.withLock {
                    // needed() is checked again under the mutex, since a reload while waiting may
                    // have made the action pointless.
                    if (version != currentRuntime.authStore.accountVersion || !needed()) return@launch
                    try {
                        action(currentRuntime.api)
                        // After the action, the list and the count are reloaded, so the screen
                        // shows the server's state rather than a guess.
                        if (version != currentRuntime.authStore.accountVersion) return@launch
                        val items = currentRuntime.api.notifications()
                        if (version != currentRuntime.authStore.accountVersion) return@launch
                        val unreadCount = currentRuntime.api.unreadNotificationCount()
                        if (version == currentRuntime.authStore.accountVersion) {
                            _systemMessages.value = items.map { toSystemMessage(it) }
                            _notificationUnreadCount.value = unreadCount
                            _systemMessagesError.value = null
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (version == currentRuntime.authStore.accountVersion) {
                            _systemMessagesError.value = error.message ?: "通知状态同步失败，请刷新重试"
                        }
                    }
                }
            } finally {
                // Runs on every exit, including the early returns inside the lock, so the key is
                // freed.
                systemMessageActions.remove(version to key)
            }
        }
    }

    suspend fun receivedLikes(
        type: String = "ALL",
        cursor: String? = null,
        size: Int = 30,
    ): ReceivedLikesPage {
        val currentRuntime = checkNotNull(runtime) { "应用尚未初始化" }
        val version = currentRuntime.authStore.accountVersion
        val page = currentRuntime.api.receivedLikes(type, cursor, size)
        // An account switch is reported as a CancellationException, so callers treat it like a
        // cancelled load rather than an error.
        if (version != currentRuntime.authStore.accountVersion) {
            throw CancellationException("账号已切换")
        }
        // The counts update with every page read; the page is returned as is.
        _receivedLikeCounts.value = page.counts
        return page
    }

    suspend fun receivedLikePeople(
        groupId: String,
        cursor: String? = null,
    ): ReceivedLikePeoplePage {
        val currentRuntime = checkNotNull(runtime) { "应用尚未初始化" }
        val version = currentRuntime.authStore.accountVersion
        val page = currentRuntime.api.receivedLikePeople(groupId, cursor)
        if (version != currentRuntime.authStore.accountVersion) {
            throw CancellationException("账号已切换")
        }
        return page
    }

    suspend fun validateNotificationPost(id: String) {
        // Refuses blank ids and ids with '/', so the id cannot name another path.
        require(id.isNotBlank() && '/' !in id) { "通知链接无效" }
        val currentRuntime = checkNotNull(runtime) { "应用尚未初始化" }
        val version = currentRuntime.authStore.accountVersion
        // The post is read only to confirm it can be read; the result is discarded and a failure
        // propagates.
        currentRuntime.api.communityPost(id)
        if (version != currentRuntime.authStore.accountVersion) {
            throw CancellationException("账号已切换")
        }
    }

    private fun syncProfileCollectionCurrent(accountVersion: Long, runtime: AppRuntime, stateCurrent: () -> Boolean) =
        accountVersion == runtime.authStore.accountVersion && stateCurrent()

    internal suspend fun syncVisibleAuthor(authorId: String) {
        if (localContentEnabled()) return
        val runtime = runtime ?: return
        // Skipped while the state sync is busy or the author's apps are loading.
        if (authorId.isBlank() || runtime.api.stateSync.busy || _authorAppsLoading.value) return
        val accountVersion = runtime.authStore.accountVersion
        val stateCurrent = runtime.api.stateSync.read()
        val author = runtime.api.socialProfile(authorId)
        if (!syncProfileCollectionCurrent(accountVersion, runtime, stateCurrent)) return
        // Written to the follow map, and to the author profile when that same author is open.
        _authorFollowMap.value = _authorFollowMap.value + (authorId to author)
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
        // Noted so a list reload started by the user during this sync makes this result stale.
        val generation = socialUsersGeneration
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
            // Stops when the server has no more, the cursor is missing or repeats, or enough users
            // are loaded. Example: 45 shown with 30 per page stops after two pages, at 60.
            if (!page.hasMore || confirmedCursor == null || confirmedCursor == cursor || loaded.size >= maxOf(30, _socialUsers.value.size)) break
            cursor = confirmedCursor
        }
        // Applied only if the account, the list generation and the sync state are unchanged.
        if (accountVersion != runtime.authStore.accountVersion || generation != socialUsersGeneration || !stateCurrent()) return

        // Duplicates across pages are dropped by user id, keeping the first.
        _socialUsers.value = loaded.distinctBy { it.userId }
        socialUsersCursor = confirmedCursor
        // A null cursor means no more pages.
        _socialUsersHasMore.value = confirmedCursor != null
        _authorFollowMap.value = _authorFollowMap.value + loaded.associateBy { it.userId }
    }

    // ── Work detail operations ────────────────────────────────────────
    fun loadListingDetail(listingId: String) = implLoadListingDetail(listingId)

    suspend fun recordCommunityView(postId: String) = implRecordCommunityView(postId)

    suspend fun recordWorkView(listingId: String) = implRecordWorkView(listingId)

    fun clearListingDetail() = implClearListingDetail()

    internal fun resetListingReviewState() = implResetListingReviewState()

    fun loadMyActions(listingId: String) = implLoadMyActions(listingId)

    /**
     * Differs from loadMyActions only by the false passed as implLoadMyActions' second argument.
     */
    fun prefetchMyActions(listingId: String) = implLoadMyActions(listingId, false)

    fun loadReviews(listingId: String, sort: String = "latest", filter: String = "all") =
        implLoadReviews(listingId, sort, filter)

    internal suspend fun refreshReviewBlock(listingId: String, sort: String = "latest", filter: String = "all") =
        implRefreshReviewBlock(listingId, sort, filter)

    // ── Review operations ─────────────────────────────────────────────
    fun submitReview(listingId: String, rating: Int, content: String, reviewId: String? = null, onDone: (Boolean) -> Unit = {}) =
        implSubmitReview(listingId, rating, content, reviewId, onDone)

    fun deleteReview(listingId: String, reviewId: String, onDone: (Boolean) -> Unit = {}) =
        implDeleteReview(listingId, reviewId, onDone)

    fun toggleReviewLike(reviewId: String, onDone: (Boolean) -> Unit = {}) =
        implToggleReviewLike(reviewId, onDone)

    fun reportReview(reviewId: String, reason: String, onDone: (Boolean) -> Unit = {}) =
        implReportReview(reviewId, reason, onDone)

    fun loadReviewReplies(reviewId: String, force: Boolean = false) = implLoadReviewReplies(reviewId, force)

    fun submitReviewReply(
        reviewId: String,
        content: String,
        replyToReplyId: String? = null,
        replyToUserId: String? = null,
        onDone: (Boolean) -> Unit = {},
    ) = implSubmitReviewReply(reviewId, content, replyToReplyId, replyToUserId, onDone)

    fun toggleReplyLike(reviewId: String, replyId: String, onDone: (Boolean) -> Unit = {}) =
        implToggleReplyLike(reviewId, replyId, onDone)

    fun deleteReviewReply(reviewId: String, replyId: String, onDone: (Boolean) -> Unit = {}) =
        implDeleteReviewReply(reviewId, replyId, onDone)

    // Reloads one of the signed-in user's profile collections; results are dropped when the
    // account state or the local revisions changed while loading.
    internal suspend fun syncProfileCollection(kind: String) {
        if (localAccountContentEnabled()) return
        val runtime = runtime ?: return
        if (!runtime.isOnline() || runtime.api.stateSync.busy) return
        val accountVersion = runtime.authStore.accountVersion
        val current = runtime.api.stateSync.read()

        // Each branch reloads one collection and returns without writing when the account or sync
        // state changed during the read.
        when (kind) {
            "Works" -> {
                val snapshot = workMetricUpdates.snapshot()
                val listings = runtime.api.listStore(
                    page = 1,
                    size = storeFeedPageSize,
                    sort = "new",
                    authorId = _profile.value?.id ?: return
                )
                if (!isCurrentSync(accountVersion, runtime, current)) return

                _profileWorks.value = listings.map { listing ->
                    workMetricUpdates.merge(listing, snapshot).also { updated ->
                        confirmWorkMetrics(updated, snapshot)
                    }
                }
            }

            "Articles" -> {
                // Skipped while the user is paging the posts, so this sync and that paging do not
                // both write the list.
                if (_profilePostsLoading.value || _profilePostsLoadingMore.value) return
                val generation = profilePostsGeneration
                val collected = mutableListOf<CommunityPostSummary>()
                var nextCursor: String? = null
                var page: ProfilePage<CommunityPostSummary>
                do {
                    val authorId = _profile.value?.id ?: return
                    page = readCommunityProfilePage {
                        runtime.api.profilePosts(authorId, cursor = nextCursor)
                    }
                    collected += page.items
                    nextCursor = page.nextCursor
                } while (page.hasMore && nextCursor != null && collected.size < maxOf(20, _profilePosts.value.size))
                // A user-driven reload during the sync raises profilePostsGeneration, and this
                // result is then dropped.
                if (!isCurrentSync(accountVersion, runtime, current) || generation != profilePostsGeneration) return

                _profilePosts.value = collected.distinctBy { it.id }
                profilePostsCursor = nextCursor
                _profilePostsHasMore.value = nextCursor != null
            }

            "Liked" -> {
                val revisionKeys = listOf("likes", "likedPosts")
                // Revisions are noted before the reads, so a like toggled during them makes this
                // result stale.
                val revisions = revisionKeys.associateWith { myContentRevisions[it] }
                val actions = readWorkActions { runtime.api.myLikes() }
                val posts = readCommunityCollection { runtime.api.myLikedPosts() }
                if (!isCurrentSync(accountVersion, runtime, current)) return
                // Example: a like toggled while reading raises "likedPosts", the noted value no
                // longer matches, and the older lists are dropped.
                if (revisionKeys.any { myContentRevisions[it] != revisions[it] }) return
                // Raised after applying, so any other sync that read before this one is dropped in
                // turn.
                revisionKeys.forEach { key -> myContentRevisions[key] = (myContentRevisions[key] ?: 0L) + 1 }
                _myContentStatus.value += revisionKeys.associateWith { null }
                _myLikes.value = actions
                _myLikedPosts.value = posts
            }

            "Saved" -> {
                val revisionKeys = listOf("favorites", "favoritePosts")
                val revisions = revisionKeys.associateWith { myContentRevisions[it] }
                val actions = readWorkActions { runtime.api.myFavorites() }
                val posts = readCommunityCollection { runtime.api.myFavoritePosts() }
                if (!isCurrentSync(accountVersion, runtime, current)) return
                if (revisionKeys.any { myContentRevisions[it] != revisions[it] }) return
                revisionKeys.forEach { key -> myContentRevisions[key] = (myContentRevisions[key] ?: 0L) + 1 }
                _myContentStatus.value += revisionKeys.associateWith { null }
                _myFavorites.value = actions
                _myFavoritePosts.value = posts
            }

            "CommunityLiked", "CommunitySaved" -> {
                // Reloads only the liked or only the favorite posts, with the same revision rule
                // for that one key.
                val saved = kind == "CommunitySaved"
                val key = if (saved) "favoritePosts" else "likedPosts"
                val revision = myContentRevisions[key]
                val posts = readCommunityCollection { if (saved) runtime.api.myFavoritePosts() else runtime.api.myLikedPosts() }
                if (!isCurrentSync(accountVersion, runtime, current)) return
                if (myContentRevisions[key] != revision) return
                myContentRevisions[key] = (myContentRevisions[key] ?: 0L) + 1
                _myContentStatus.value += (key to null)
                if (saved) _myFavoritePosts.value = posts else _myLikedPosts.value = posts
            }

            "Activity" -> {
                val activity = runtime.api.myActivity()
                if (!isCurrentSync(accountVersion, runtime, current)) return
                _myActivity.value = activity
            }
        }
    }

    internal fun syncWorkActionCounts(
        id: String,
        likes: Long? = null,
        favorites: Long? = null,
        views: Long? = null
    ) {
        // Only the matching listing changes, and a null argument keeps that count. Example: likes
        // = 5 with the others null changes only likeCount.
        fun MyActionItem.updated() = if (listingId == id) copy(
            likeCount = likes ?: likeCount,
            favoriteCount = favorites ?: favoriteCount,
            viewCount = views ?: viewCount
        ) else this
        _myLikes.value = _myLikes.value.map { it.updated() }
        _myFavorites.value = _myFavorites.value.map { it.updated() }
    }

    internal suspend fun syncVisibleWork(id: String, authorId: String?, comments: Boolean = false) {
        if (localContentEnabled()) return
        val runtime = runtime ?: return
        // Skipped while a sync, a detail load or a comment like is in flight, so their results are
        // not overwritten.
        if (runtime.api.stateSync.busy || _listingDetailLoading.value || _commentLikesBusy.value.isNotEmpty()) return
        val accountVersion = runtime.authStore.accountVersion
        val state = runtime.api.stateSync.read()
        val metricSnapshot = workMetricUpdates.snapshot()
        // The signed-in user's actions are refreshed before the snapshot is read.
        if (runtime.isOnline()) implRefreshMyActions(id)
        val listing = runtime.api.listingSnapshot(id)
        currentCoroutineContext().ensureActive()
        // A cancellation, account switch or sync change during the read ends the sync without
        // writing.
        if (accountVersion != runtime.authStore.accountVersion || !state()) return
        listing?.let { remote ->
            val merged = workMetricUpdates.merge(remote, metricSnapshot)
            workMetricUpdates.confirm(merged, metricSnapshot)
            syncWorkActionCounts(id, merged.likes, merged.favorites, merged.views)
            // The merged listing replaces the entry with that id in the feed, profile works,
            // search results and author apps, and in the open detail.
            fun List<AppListing>.replace() = map { if (it.id == id) merged else it }
            _feed.value = _feed.value.replace()
            _profileWorks.value = _profileWorks.value.replace()
            _searchResults.value = _searchResults.value.replace()
            _authorApps.value = _authorApps.value.replace()
            _listingDetail.value = _listingDetail.value?.let { detail ->
                if (detail.listing.id == id) detail.copy(listing = merged) else detail
            }
        }
        // The author's follow state is refreshed only if the account and sync state still hold.
        if (authorId != null && accountVersion == runtime.authStore.accountVersion && state()) implRefreshAuthorFollow(authorId, true)
        if (!comments) return
        // The comment resync receives a check built from the same account version and sync state.
        val currentVisibleWork = syncVisibleWorkRequest(accountVersion, runtime, state)
        syncVisibleWorkComments(id, currentVisibleWork)
    }

    internal companion object {
        /** A visible-work sync is current while the account is unchanged and its sync state holds. */
        internal fun syncVisibleWorkCurrent(version: Long, rt: AppRuntime, valid: () -> Boolean): Boolean =
            version == rt.authStore.accountVersion && valid()
    }

    internal suspend fun syncVisibleWorkComments(id: String, current: () -> Boolean) {
        val runtime = runtime ?: return
        // Only works whose comments were loaded, and are not loading now, are resynced.
        if (id in _bulletsLoading.value || id !in _bullets.value) return
        // Only one sync per account version and work runs at a time.
        val key = runtime.authStore.accountVersion to id
        if (!bulletSyncLoads.add(key)) return
        try {
            // Raising the serial makes any older load of this work stop at its next check.
            val serial = (bulletLoadSerial[id] ?: 0L) + 1
            bulletLoadSerial[id] = serial
            val order = commentOrder(id)
            // Reloads as many pages as were shown; with no page info, only the first.
            val lastPage = _bulletPages.value[id]?.page ?: 1
            val loaded = mutableListOf<BulletComment>()
            for (page in 1..lastPage) {
                if (!current() || bulletLoadSerial[id] != serial) return
                val bulletPage = readBulletPage { runtime.api.listBullets(id, page, order = order) }
                loaded += bulletPage.records
                // Pages are collected and written once, at the last page. Example: with three
                // pages shown, three reads are made and one write follows the third.
                if (page != lastPage || !current() || bulletLoadSerial[id] != serial) continue
                val previous = _bullets.value[id].orEmpty()
                // stableVisibleComments receives the comments now shown and the reloaded ones.
                _bullets.value = _bullets.value + (id to stableVisibleComments(previous, loaded))
                _bulletPages.value = _bulletPages.value + (id to bulletPage)
                // The work's comment count follows the last page's public total.
                updateListingCommentCount(id, bulletPage.publicTotal)
            }
        } finally {
            bulletSyncLoads.remove(key)
        }
    }

    internal fun commentOrder(id: String): WorkCommentOrder =
        bulletOrders.value[id] ?: WorkCommentOrder.MIXED

    fun selectCommentOrder(id: String, order: WorkCommentOrder) {
        // Choosing the current order does nothing.
        if (commentOrder(id) == order) return
        _bulletOrders.value = bulletOrders.value + (id to order)
        // 切换排序：递增加载序号，清空该作品的弹幕、分页与错误，再重新拉取。
        bulletLoadSerial[id] = (bulletLoadSerial[id] ?: 0L) + 1L
        _bullets.value = bullets.value - id
        _bulletPages.value = bulletPages.value - id
        _bulletErrors.value = bulletErrors.value - id
        loadBullets(id, true)
    }

    /** 同步社区、个人主页、点赞与收藏列表中对应帖子的计数。 */
    internal fun syncCommunityPostCounts(post: CommunityPost) {
        // Copies the date, excerpt, like count and comment count of [post] into each list that
        // holds it; other posts are kept as they are.
        fun updated(posts: List<CommunityPostSummary>): List<CommunityPostSummary> {
            return posts.map { item ->
                if (item.id != post.id) {
                    item
                } else {
                    item.copy(
                        publishedAt = post.publishedAt,
                        excerpt = post.excerpt,
                        likeCount = post.likeCount,
                        commentCount = post.commentCount,
                    )
                }
            }
        }
        _communityPosts.value = updated(_communityPosts.value)
        _profilePosts.value = updated(_profilePosts.value)
        _myLikedPosts.value = updated(_myLikedPosts.value)
        _myFavoritePosts.value = updated(_myFavoritePosts.value)
    }

    internal suspend fun readWorkMetrics(load: suspend () -> List<AppListing>): List<AppListing> {
        // Reads a work list and merges it with local counter changes; an account switch throws
        // CancellationException so the old account's list is dropped.
        val startedVersion = runtime?.authStore?.accountVersion
        val metricSnapshot = workMetricUpdates.snapshot()
        val values = load()
        // A cancellation during the read stops here, before any merge.
        currentCoroutineContext().ensureActive()
        val endedVersion = runtime?.authStore?.accountVersion
        if (startedVersion != endedVersion) throw CancellationException("账号已切换")
        return values.map { listing ->
            workMetricUpdates.merge(listing, metricSnapshot).also { merged ->
                confirmWorkMetrics(merged, metricSnapshot)
            }
        }
    }

    internal fun knownWorkMetrics(listing: AppListing): AppListing =
        workMetricUpdates.merge(listing, -1L)

    internal fun knownCommunityMetrics(post: CommunityPostSummary): CommunityPostSummary =
        communityMetricUpdates.merge(post, -1L)

    internal suspend fun publicAuthorWorks(authorId: String): List<AppListing> = readWorkMetrics {
        // Throws IllegalStateException when runtime is null; otherwise it reads under
        // readWorkMetrics' rules.
        checkNotNull(runtime) { "服务尚未准备好" }.api.publicAuthorWorks(authorId)
    }

    /**
     * Like readWorkMetrics, but merges the work inside each discovery entry and keeps the page's
     * other fields.
     */
    internal suspend fun readDiscoveryPage(load: suspend () -> DiscoveryPage): DiscoveryPage {
        val startedVersion = runtime?.authStore?.accountVersion
        val metricSnapshot = workMetricUpdates.snapshot()
        val page = load()
        currentCoroutineContext().ensureActive()
        val endedVersion = runtime?.authStore?.accountVersion
        if (startedVersion != endedVersion) throw CancellationException("账号已切换")
        return page.copy(
            entries = page.entries.map { entry ->
                val merged = workMetricUpdates.merge(entry.app, metricSnapshot)
                confirmWorkMetrics(merged, metricSnapshot)
                entry.copy(app = merged)
            }
        )
    }

    internal suspend fun readDiscoveryCategoryTiers(): CategoryTierSnapshot =
        checkNotNull(runtime) { "服务尚未准备好" }.api.fetchCategoryTiers()

    private fun confirmWorkMetrics(listing: AppListing, requestRevision: Long) {
        // Confirms the merged counts, then copies them into the Me-tab lists and every loaded list
        // that holds this work.
        workMetricUpdates.confirm(listing, requestRevision)
        // 负数计数按未知处理，传 null
        syncWorkActionCounts(
            listing.id,
            listing.likes.takeIf { it >= 0 },
            listing.favorites.takeIf { it >= 0 },
            listing.views.takeIf { it >= 0 }
        )
        // Each list's entry is re-merged through knownWorkMetrics rather than replaced by
        // [listing], so each list keeps its own fields.
        _feed.value = _feed.value.map { if (it.id == listing.id) knownWorkMetrics(it) else it }
        _profileWorks.value = _profileWorks.value
            .map { if (it.id == listing.id) knownWorkMetrics(it) else it }
        _searchResults.value = _searchResults.value
            .map { if (it.id == listing.id) knownWorkMetrics(it) else it }
        _authorApps.value = _authorApps.value
            .map { if (it.id == listing.id) knownWorkMetrics(it) else it }
        _listingDetail.value = _listingDetail.value?.let { detail ->
            if (detail.listing.id != listing.id) detail
            else detail.copy(listing = knownWorkMetrics(detail.listing))
        }
    }

    internal suspend fun syncVisibleWorkMetrics(ids: List<String>) {
        if (localContentEnabled()) return
        val runtime = runtime ?: return
        // Skipped while the state sync is busy.
        if (runtime.api.stateSync.busy) return
        val startedVersion = runtime.authStore.accountVersion
        val keepSubject = runtime.api.stateSync.read()
        val metricSnapshot = workMetricUpdates.snapshot()
        // Duplicate ids are read once; the ids are read one at a time.
        ids.distinct().forEach { id ->
            if (startedVersion != runtime.authStore.accountVersion) return
            if (!keepSubject()) return
            val listing = try {
                runtime.api.listingSnapshot(id)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed read skips only this id; the rest are still read.
                return@forEach
            }
            currentCoroutineContext().ensureActive()
            if (startedVersion != runtime.authStore.accountVersion) return
            if (!keepSubject()) return
            if (listing != null) {
                val merged = workMetricUpdates.merge(listing, metricSnapshot)
                confirmWorkMetrics(merged, metricSnapshot)
            }
        }
    }

    /**
     * Like readWorkMetrics but for the user's own action items; the merged counts are confirmed
     * without being copied into the other lists.
     */
    internal suspend fun readWorkActions(load: suspend () -> List<MyActionItem>): List<MyActionItem> {
        val startedVersion = runtime?.authStore?.accountVersion
        val metricSnapshot = workMetricUpdates.snapshot()
        val actions = load()
        currentCoroutineContext().ensureActive()
        val endedVersion = runtime?.authStore?.accountVersion
        if (startedVersion != endedVersion) throw CancellationException("账号已切换")
        return actions.map { action ->
            workMetricUpdates.merge(action, metricSnapshot).also { merged ->
                workMetricUpdates.confirm(merged, metricSnapshot)
            }
        }
    }

    fun selectCommunityCategory(category: String) = implSelectCommunityCategory(category)

    fun searchCommunity(query: String) = implSearchCommunity(query)

    fun clearCommunityFilters() = implClearCommunityFilters()

    internal fun designCommunityPost(postId: String): CommunityPost? = implDesignCommunityPost(postId)

    internal fun designCommunityComments(postId: String): List<CommunityComment> = implDesignCommunityComments(postId)

    fun openCommunityPost(postId: String) = implOpenCommunityPost(postId)

    fun closeCommunityPost() = implCloseCommunityPost()

    fun retryCommunityPost() = implRetryCommunityPost()

    fun retryCommunityComments() = implRetryCommunityComments()

    internal fun loadCommunityComments(postId: String, reset: Boolean) = implLoadCommunityComments(postId, reset)

    fun loadMoreCommunityComments() = implLoadMoreCommunityComments()

    internal fun refreshCommunityPostSnapshot(postId: String) = implRefreshCommunityPostSnapshot(postId)

    fun newCommunityRequestKey(scope: String): String = implNewCommunityRequestKey(scope)

    fun newContentReportRequestKey(): String = implNewContentReportRequestKey()

    fun openContentReport(target: ContentReportTarget): Boolean = implOpenContentReport(target)

    fun dismissContentReport() = implDismissContentReport()

    fun submitCommunityComment(
        postId: String,
        content: String,
        parentId: String? = null,
        idempotencyKey: String,
        onDone: (CommunitySubmission?, String?) -> Unit = { _, _ -> },
        images: List<String> = emptyList(),
        mentionIds: List<String> = emptyList(),
    ) = implSubmitCommunityComment(postId, content, parentId, idempotencyKey, onDone, images, mentionIds)

    fun toggleCommunityPostInteraction(
        postId: String,
        kind: CommunityInteractionKind,
        onDone: (Boolean, Boolean, String?) -> Unit = { _, _, _ -> },
    ) = implToggleCommunityPostInteraction(postId, kind, onDone)

    fun deleteCommunityPost(postId: String, onDone: (Boolean, String?) -> Unit = { _, _ -> }) =
        implDeleteCommunityPost(postId, onDone)

    fun deleteCommunityComment(postId: String, commentId: String, onDone: (Boolean, String?) -> Unit = { _, _ -> }) =
        implDeleteCommunityComment(postId, commentId, onDone)

    // ── Profile search/counts/follow ──────────────────────────────
    // (searchStore is defined in the social-graph section below.)
    /** Loads the signed-in user's own works. */
    fun loadProfileWorks() = implLoadProfileWorks()

    /** 加载我发布的帖子；reset=false 时加载下一页。 */
    fun loadProfilePosts(reset: Boolean = true) = implLoadProfilePosts(reset)

    // ── Social graph ──────────────────────────────────────────────
    fun searchStore(q: String) = implSearchStore(q)

    /** Authors I follow. */
    suspend fun followingAuthors(): List<UserSocialProfile> = implFollowingAuthors()

    /** Works published by a followed author. */
    suspend fun followingWorks(authorId: String?, page: Int): ProfilePage<AppListing> = implFollowingWorks(authorId.orEmpty(), page)

    /** Author detail app list. */
    fun loadAuthorApps(authorId: String) = implLoadAuthorApps(authorId)

    fun toggleAuthorFollow(authorId: String, onDone: (Boolean, Boolean) -> Unit = { _, _ -> }) =
        implToggleAuthorFollow(authorId, onDone)

    /** Author detail page: loads the follow state of the author. */
    fun loadAuthorFollow(authorId: String) = implLoadAuthorFollow(authorId)

    fun toggleFeedAuthorFollow(authorId: String, onDone: (Boolean, Boolean) -> Unit = { _, _ -> }) =
        implToggleFeedAuthorFollow(authorId, onDone)

    internal suspend fun applyRemoteAuthorFollow(
        rt: AppRuntime,
        profile: UserSocialProfile,
        version: Long,
    ) {
        implApplyRemoteAuthorFollow(rt, profile, version)
    }

    /** Loads the follows / followers users list. */
    fun loadSocialUsers(kind: String, userId: String, reset: Boolean = true) =
        implLoadSocialUsers(kind, userId, reset)

    fun loadMoreSocialUsers() = implLoadMoreSocialUsers()

    /** Local-preview side of [applyRemoteAuthorFollow]. */
    internal fun applyLocalAuthorFollow(profile: UserSocialProfile) = implApplyLocalAuthorFollow(profile)

    /** Whether the design mock data is enabled. */
    internal fun localPreviewContentEnabled(): Boolean = DesignMockData.enabled

    /** Convenience alias of [localPreviewContentEnabled]. */
    internal fun localContentEnabled(): Boolean = localPreviewContentEnabled()

    internal fun localAccountContentEnabled(): Boolean = localContentEnabled()

    /**
     * Finds an already loaded listing: feed, profile works, search results,
     * author apps, then the open detail.
     */
    internal fun knownListing(listingId: String): AppListing? =
        _feed.value.firstOrNull { it.id == listingId }
            ?: _profileWorks.value.firstOrNull { it.id == listingId }
            ?: _searchResults.value.firstOrNull { it.id == listingId }
            ?: _authorApps.value.firstOrNull { it.id == listingId }
            ?: _listingDetail.value?.listing?.takeIf { it.id == listingId }

    /** Fills the feed, community, profile and account flows with design mock data. */
    internal fun applyLocalPreviewContent(includeCreator: Boolean = true) {
        // The category filter here matches by code or name, as the startup preview feed does.
        val selectedCategory = _selectedCategoryId.value
        _categories.value = DesignMockData.categories
        // Filter by the selected category; fall back to all listings when nothing matches.
        _feed.value = if (!selectedCategory.isNullOrBlank()) {
            DesignMockData.listings
                .filter { it.categoryCode == selectedCategory || it.categoryName == selectedCategory }
                .ifEmpty { DesignMockData.listings }
        } else {
            DesignMockData.listings
        }
        _feedError.value = null
        _feedLoading.value = false
        feedPage = 1
        feedEnded = true
        _communityCategories.value = DesignMockData.communityCategories
        _communityPosts.value = DesignMockData.communityPosts
        _communityFeedError.value = null
        _communityFeedLoading.value = false
        _communityFeedLoadingMore.value = false
        _communityHasMore.value = false
        communityNextCursor = null
        _profileWorks.value = DesignMockData.profileWorks
        _profileWorksError.value = null
        _profileWorksLoading.value = false
        _profilePosts.value = DesignMockData.communityPosts
        _profilePostsError.value = null
        _profilePostsLoading.value = false
        _profilePostsLoadingMore.value = false
        _profilePostsHasMore.value = false
        profilePostsCursor = null
        _myFavorites.value = DesignMockData.favorites
        _myLikes.value = DesignMockData.likes
        _myActivity.value = emptyList()
        _myContentStatus.value = listOf("likes", "favorites", "likedPosts", "favoritePosts", "activity")
            .associateWith { null }
        _listingActions.value = DesignMockData.listings.associate { listing ->
            listing.id to ((listing.likes > 1000L) to (listing.favorites > 500L))
        }
        _bullets.value = DesignMockData.bulletComments
        // The feed paths pass false, so the creator studio state is left as it is there.
        if (includeCreator) {
            _creatorStudio.value = _creatorStudio.value.copy(
                loading = false,
                refreshing = false,
                moduleErrors = mapOf(
                    "\u521b\u4f5c\u8005\u4e2d\u5fc3" to
                        "\u521b\u4f5c\u8005\u4e2d\u5fc3\u4ec5\u5c55\u793a\u540e\u7aef\u771f\u5b9e\u6570\u636e\uff0c\u8bf7\u767b\u5f55\u5e76\u540c\u6b65\u540e\u67e5\u770b",
                ),
            )
        }
    }

    internal suspend fun readCommunityCommentPage(
        load: suspend () -> CommunityPage<CommunityComment>,
    ): CommunityPage<CommunityComment> {
        // Results loaded while the signed-in account changed are rejected.
        val owner = runtime?.authStore?.accountVersion
        val baseline = commentLikeUpdates.snapshot()
        val result = load()
        check(owner == runtime?.authStore?.accountVersion) { "账号已切换" }
        // Each comment's like state is merged with the likes changed locally during the read.
        return result.copy(items = result.items.map { comment ->
            commentLikeUpdates.merge(comment, baseline)
        })
    }

    internal suspend fun readCommunityPost(load: suspend () -> CommunityPost): CommunityPost {
        val owner = runtime?.authStore?.accountVersion
        val baseline = communityMetricUpdates.snapshot()
        val result = load()
        // A switch here is reported as a CancellationException, unlike the comment and
        // profile-page readers.
        if (owner != runtime?.authStore?.accountVersion) throw CancellationException("账号已切换")
        // accept applies local metric changes made since the baseline to the post read.
        return communityMetricUpdates.accept(result, baseline)
    }

    internal suspend fun readCommunityCollection(
        load: suspend () -> List<CommunityPostSummary>,
    ): List<CommunityPostSummary> {
        val owner = runtime?.authStore?.accountVersion
        val baseline = communityMetricUpdates.snapshot()
        val result = load()
        if (owner != runtime?.authStore?.accountVersion) throw CancellationException("账号已切换")
        return result.map { communityMetricUpdates.accept(it, baseline) }
    }

    internal suspend fun readCommunityPage(
        load: suspend () -> CommunityPage<CommunityPostSummary>,
    ): CommunityPage<CommunityPostSummary> {
        val owner = runtime?.authStore?.accountVersion
        val baseline = communityMetricUpdates.snapshot()
        val result = load()
        if (owner != runtime?.authStore?.accountVersion) throw CancellationException("账号已切换")
        return result.copy(items = result.items.map { communityMetricUpdates.accept(it, baseline) })
    }

    internal suspend fun readCommunityProfilePage(
        load: suspend () -> ProfilePage<CommunityPostSummary>,
    ): ProfilePage<CommunityPostSummary> {
        val owner = runtime?.authStore?.accountVersion
        val baseline = communityMetricUpdates.snapshot()
        val result = load()
        // A switch here fails through check with an IllegalStateException.
        check(owner == runtime?.authStore?.accountVersion) { "账号已切换" }
        return result.copy(items = result.items.map { communityMetricUpdates.accept(it, baseline) })
    }

    internal fun communityShareRecorder(id: String): () -> Unit {
        // With no runtime the recorder does nothing.
        val runtime = runtime ?: return {}
        val owner = runtime.authStore.accountVersion
        // The account is captured when the recorder is created; a later call records the share
        // only if that account is still active, and drops any failure.
        return { viewModelScope.launch { if (owner == runtime.authStore.accountVersion) runCatching { runtime.api.recordCommunityShare(id) } } }
    }

    internal fun commitCommunityInteraction(id: String, result: CommunityInteraction) {
        // The result is stored first, so later reads merge against it.
        communityMetricUpdates.interaction(id, result)
        val domain = if (result.kind == CommunityInteractionKind.LIKE) "likedPosts" else "favoritePosts"
        // Raising the revision makes a collection sync already reading drop its older list.
        myContentRevisions[domain] = (myContentRevisions[domain] ?: 0L) + 1
        _communitySelectedPost.value = _communitySelectedPost.value?.let { if (it.id == id) it.applyInteraction(result) else it }
        _communityPosts.value = applyCommunityInteraction(_communityPosts.value, id, result)
        _profilePosts.value = applyCommunityInteraction(_profilePosts.value, id, result)
        // A post that is no longer liked or favorited leaves the matching personal list.
        _myLikedPosts.value = applyCommunityInteraction(_myLikedPosts.value, id, result)
            .filterNot { it.id == id && result.liked == false }
        _myFavoritePosts.value = applyCommunityInteraction(_myFavoritePosts.value, id, result)
            .filterNot { it.id == id && result.favorited == false }
        // The local changes above apply even without runtime; the server resync needs it.
        val runtime = runtime ?: return
        val accountVersion = runtime.authStore.accountVersion
        viewModelScope.launch {
            if (accountVersion == runtime.authStore.accountVersion) {
                // Reloads only the collection the interaction touched.
                syncProfileCollection(if (result.kind == CommunityInteractionKind.LIKE) "CommunityLiked" else "CommunitySaved")
            }
        }
    }

    private fun applyCommunityInteraction(
        posts: List<CommunityPostSummary>,
        id: String,
        result: CommunityInteraction,
    ): List<CommunityPostSummary> = posts.map { if (it.id == id) it.applyInteraction(result) else it }

    private fun updateSummaryCounts(posts: List<CommunityPostSummary>, post: CommunityPost): List<CommunityPostSummary> =
        posts.map { existing ->
            if (existing.id == post.id) {
                existing.copy(
                    viewCount = post.viewCount,
                    likeCount = post.likeCount,
                    favoriteCount = post.favoriteCount,
                    commentCount = post.commentCount,
                    shareCount = post.shareCount,
                    likedByMe = post.liked,
                )
            } else {
                existing
            }
        }

    // Refreshes the visible community feed, or the selected post with its comments,
    // and applies the result only if account, state sync and screen are still the same.
    internal suspend fun syncVisibleCommunity() {
        if (localContentEnabled()) return
        val currentRuntime = runtime ?: return
        // Skipped while the user submits, opens a post, loads the feed or likes a comment, so
        // those results win.
        if (
            currentRuntime.api.stateSync.busy ||
            _communitySubmitting.value ||
            _communityDetailLoading.value ||
            _communityFeedLoading.value ||
            _communityFeedLoadingMore.value ||
            _commentLikesBusy.value.isNotEmpty()
        ) return
        val accountVersion = currentRuntime.authStore.accountVersion
        val navigationGeneration = communityNavigationGeneration
        val feedGeneration = communityFeedGeneration
        val detailGeneration = communityDetailGeneration
        val commentsGeneration = communityCommentsGeneration
        val stateSyncCurrent = currentRuntime.api.stateSync.read()
        // True while the account, the sync state and the community navigation are unchanged.
        fun isCurrent() = accountVersion == currentRuntime.authStore.accountVersion &&
            stateSyncCurrent() &&
            navigationGeneration == communityNavigationGeneration
        val metricSnapshot = communityMetricUpdates.snapshot()
        val selectedId = _communitySelectedPost.value?.id
        // With no post open, the feed is reloaded; otherwise the open post and its comments are.
        if (selectedId == null) {
            val firstPage = readCommunityPage {
                communityPosts(currentRuntime, this@AppViewModel, Ref.ObjectRef<String?>())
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
                    communityPosts(currentRuntime, this@AppViewModel, Ref.ObjectRef<String?>().apply { element = before })
                }
                all.addAll(page.items)
                nextCursor = page.nextCursor
                hasMore = page.hasMore
                // A repeated cursor ends the loop, since the next read would return the same page.
                if (nextCursor == before) break
            }
            currentCoroutineContext().ensureActive()
            // The feed generation must also match, so a user-driven reload during the sync wins.
            if (isCurrent() && feedGeneration == communityFeedGeneration) {
                // Duplicates across pages are dropped by id, keeping the first.
                _communityPosts.value = all.distinctBy { it.id }
                communityNextCursor = nextCursor
                _communityHasMore.value = nextCursor != null
            }
            return
        }
        val snapshot: CommunityPost? = currentRuntime.api.communityPost(selectedId)
        // Offline, the post shows as neither liked nor favorited, since those flags belong to a
        // signed-in user.
        val actions = if (currentRuntime.isOnline()) (snapshot?.liked == true) to (snapshot?.favorited == true) else false to false
        val commentPage = readCommunityCommentPage { communityComments(currentRuntime, selectedId, this@AppViewModel) }
        currentCoroutineContext().ensureActive()
        // A post opened or reloaded during the sync raises the detail generation, and this result
        // is then dropped.
        if (!isCurrent() || detailGeneration != communityDetailGeneration) return
        // Falls back to the post already shown when the read returns null; either way the liked
        // and favorited flags above are applied before the merge.
        val merged = (snapshot ?: _communitySelectedPost.value)
            ?.let { communityMetricUpdates.accept(it.copy(liked = actions.first, favorited = actions.second), metricSnapshot) }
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

    fun loadMoreFeed() {
        if (localContentEnabled()) return
        val rt = runtime ?: return
        // A load in flight or an ended feed makes this a no-op.
        if (_feedLoading.value || feedEnded) return
        viewModelScope.launch {
            _feedLoading.value = true
            _feedError.value = null
            runCatching { loadStoreFeedWindow(rt, feedPage + 1) }
                .onSuccess { pageResult ->
                    feedPage = pageResult.page
                    feedEnded = pageResult.exhausted
                    // 跳过已在 feed 中的作品
                    val existingIds = _feed.value.map { it.id }.toHashSet()
                    // Paging advances even when every row was a duplicate, so the next call asks
                    // for later pages.
                    val newItems = pageResult.items.filter { it.id !in existingIds }
                    if (newItems.isNotEmpty()) {
                        _feed.value = _feed.value + newItems
                        hydrateAuthorNicknames(newItems)
                    }
                }
                .onFailure { _feedError.value = it.message ?: "更多作品加载失败" }
            _feedLoading.value = false
        }
    }

    internal suspend fun loadStoreFeedWindow(rt: AppRuntime, startPage: Int): StoreFeedPageResult {
        // Probe store pages until rows arrive, or until the empty-page or
        // total-page probe limit is reached.
        val target = mutableListOf<AppListing>()
        val accountVersion = rt.authStore.accountVersion
        val requestRevision = workMetricUpdates.snapshot()
        val category = selectedStoreCategoryCode()
        // Example: starting at page 5 with page 5 empty and page 6 holding 24 rows, the loop reads
        // two pages, returns those 24 rows, and the window ends at page 6.
        var slotPage = startPage.coerceAtLeast(1)
        var emptyPages = 0
        var pagesProbed = 0
        while (emptyPages < maxEmptyStoreFeedPagesToProbe &&
            pagesProbed < maxStoreFeedPagesToProbe
        ) {
            val rows = rt.api.listStore(
                slotPage,
                storeFeedPageSize,
                "recommend",
                categoryCode = category,
                seed = storeFeedSeed,
            )
            pagesProbed += 1
            if (rows.isEmpty()) {
                emptyPages += 1
            } else {
                target += rows
                emptyPages = 0
            }
            slotPage += 1
            // Stops at the first page with rows, so a window is one non-empty page.
            if (target.isNotEmpty()) break
        }
        // The last page read, but never below startPage.
        val nextWindowPage = (slotPage - 1).coerceAtLeast(startPage)
        currentCoroutineContext().ensureActive()
        // An account switch during the reads drops the window with a CancellationException.
        if (accountVersion != rt.authStore.accountVersion) {
            throw CancellationException("账号已切换")
        }
        val listings = target
            .distinctBy { it.id }
            .map { workMetricUpdates.merge(it, requestRevision).also { listing -> confirmWorkMetrics(listing, requestRevision) } }
        return StoreFeedPageResult(
            page = nextWindowPage,
            items = listings,
            exhausted = emptyPages >= maxEmptyStoreFeedPagesToProbe,
        )
    }

    internal fun selectedStoreCategoryCode(): String? {
        // Blank or null means no category, and null goes to the store.
        val selected = _selectedCategoryId.value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val category = _categories.value.firstOrNull { item ->
            item.id == selected || item.code == selected || item.name == selected
        }
        // Returns the matched category's code; an id, code or name with no matching category is
        // sent as it is. Example: a selected name "RPG" matching a category with code "rpg" sends
        // "rpg".
        return category?.code ?: selected
    }

    internal fun hydrateAuthorNicknames(newItems: List<AppListing>) {
        val rt = runtime ?: return
        // Only authors with an id and no cached name are looked up, each once.
        val ids = newItems
            .mapNotNull { it.authorId.takeIf { v -> v.isNotBlank() } }
            .distinct()
            .filter { authorNicknameCache[it] == null }
        if (ids.isEmpty()) {
            // 没有待查询的作者，直接把缓存里的昵称应用到 feed
            applyNicknamesToFeed()
            return
        }
        viewModelScope.launch {
            for (id in ids) {
                if (!currentCoroutineContext().isActive) return@launch
                // Going offline stops the remaining lookups, and the names found so far are still
                // applied.
                if (!rt.isOnline()) break
                try {
                    val name = rt.api.socialProfile(id).nickname.takeIf { it.isNotBlank() }
                    // A blank nickname is not cached, so that author is looked up again next time.
                    if (name != null) authorNicknameCache[id] = name
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
            applyNicknamesToFeed()
        }
    }

    internal fun applyNicknamesToFeed() {
        if (authorNicknameCache.isEmpty()) return
        _feed.value = _feed.value.map { item ->
            val nick = authorNicknameCache[item.authorId]
            // Only entries whose name differs from a cached non-blank nickname are copied.
            if (!nick.isNullOrBlank() && item.authorName != nick) item.copy(authorName = nick) else item
        }
    }

    // ── Skus ─────────────────────────────────────────────────────────
    internal fun loadSkus() {
        val rt = runtime ?: return
        viewModelScope.launch {
            // The SKUs are applied only if the account is unchanged; a failure changes nothing.
            val accountVersion = rt.authStore.accountVersion
            runCatching { rt.api.listSku() }
                .onSuccess { if (accountVersion == rt.authStore.accountVersion) _skus.value = it.sortedWith(SkuPriceTieBreakComparator(SkuSortOrderComparator())) }
        }
    }

    // ── Creator portal ───────────────────────────────────────────────
    internal suspend fun readCreatorPortal(path: String): JsonValue =
        implReadCreatorPortal(path)

    internal suspend fun actCreatorPortal(
        path: String,
        delete: Boolean = false,
        body: JsonValue = JsonValue.obj(emptyMap()),
    ): JsonValue = implActCreatorPortal(path, delete, body)

    internal suspend fun actCreatorService(
        path: String,
        method: String,
        body: JsonValue = JsonValue.obj(emptyMap()),
    ): JsonValue = implActCreatorService(path, method, body)

    internal fun onCreatorWorkPermanentlyDeleted(workId: String) {
        implOnCreatorWorkPermanentlyDeleted(workId)
    }

    fun setCreatorStudioVisible(visible: Boolean) {
        implSetCreatorStudioVisible(visible)
    }

    fun refreshCreatorStudio(showLoading: Boolean = true) {
        implRefreshCreatorStudio(showLoading)
    }

    fun showCreatorStudioMetricDetail(metric: PortalMetric) {
        _creatorStudioMetricDetail.value = metric
    }

    fun selectTabSilently(tab: Tab?) {
        _silentTab.value = tab
    }

    fun loadCreatorWorkDetail(workId: String, releaseId: Long? = null) {
        implLoadCreatorWorkDetail(workId, releaseId)
    }

    fun clearCreatorWorkDetail() {
        implClearCreatorWorkDetail()
    }

    fun clearCreatorStudioNotice() {
        implClearCreatorStudioNotice()
    }

    fun creatorDeploymentAction(deploymentId: Long, action: String, confirmDataDeletion: Boolean = false) {
        implCreatorDeploymentAction(deploymentId, action, confirmDataDeletion)
    }

    internal suspend fun readBulletPage(load: suspend () -> BulletCommentPage): BulletCommentPage {
        val rt = runtime
        val accountVersion = rt?.authStore?.accountVersion
        val requestRevision = commentLikeUpdates.snapshot()
        val page = load()
        // A switch during the read fails through check with an IllegalStateException.
        check(accountVersion == runtime?.authStore?.accountVersion) { "账号已切换" }
        // Each comment's like state is merged with the likes changed locally during the read.
        return page.copy(records = page.records.map { commentLikeUpdates.merge(it, requestRevision) })
    }

    // Work-detail actions: reporting replies, loading, submitting and deleting bullets,
    // toggling likes and favorites, and updating comment and toggle counts. Each action
    // forwards to an implementation function in AppWorkDetailsActions.

    fun reportReply(reviewId: String, replyId: String, reason: String, onDone: (Boolean) -> Unit) =
        implReportReply(reviewId, replyId, reason, onDone)

    fun loadBullets(listingId: String, force: Boolean = false, append: Boolean = false) =
        implLoadBullets(listingId, force, append)

    fun submitBullet(listingId: String, content: String, parentCommentId: String? = null, onDone: (Boolean, String?) -> Unit = { _, _ -> }, images: List<String> = emptyList(), mentionIds: List<String> = emptyList()) =
        implSubmitBullet(listingId, content, parentCommentId, onDone, images, mentionIds)

    fun deleteBullet(listingId: String, bulletId: String, onDone: (Boolean) -> Unit = {}) =
        implDeleteBullet(listingId, bulletId, onDone)

    fun workShareRecorder(listingId: String): (() -> Unit) = implWorkShareRecorder(listingId)

    fun toggleLike(listingId: String, onResult: (Boolean, Boolean) -> Unit = { _, _ -> }) =
        implToggleLike(listingId, onResult)

    fun toggleFavorite(listingId: String, onResult: (Boolean, Boolean) -> Unit = { _, _ -> }) =
        implToggleFavorite(listingId, onResult)

    /** The competition hub's ballot page: creates the viewer's ballot link of competition [id]. */
    suspend fun createCompetitionBallotLink(id: String): Result<CompetitionBallot> =
        runCatching { checkNotNull(runtime) { "请稍后重试" }.api.createCompetitionBallotLink(id) }

    internal fun applyToggleCounts(listingId: String, result: ListingToggleResult) =
        implApplyToggleCounts(listingId, result)

    internal fun applyLocalToggleCounts(listingId: String, likeDelta: Int, favoriteDelta: Int) =
        implApplyLocalToggleCounts(listingId, likeDelta, favoriteDelta)

    internal fun updateListingCommentCount(listingId: String, count: Long) =
        implUpdateListingCommentCount(listingId, count)

    // Account actions: each forwards to its implementation in AppAuthenticationActions and
    // CarrierLoginActions.
    fun cancelLogin() = implCancelLogin()
    fun resetLogin() = implResetLogin()
    fun loadGuestLogin() = implLoadGuestLogin()
    fun forgetGuestAndLogin() = implForgetGuestAndLogin()
    fun confirmNewGuestAfterUncertainCreation() = implConfirmNewGuestAfterUncertainCreation()
    fun loginGuest() = implLoginGuest()
    fun loadCaptcha(clearError: Boolean = true) = implLoadCaptcha(clearError)
    fun clearLoginCaptcha() = implClearLoginCaptcha()
    fun startCountdown() = implStartCountdown()
    private val submitJobs = HashMap<String, Job>()
    /** Runs [block] in the view model's scope, one at a time per [key]; a failure other than cancellation goes to [onFailure]. */
    fun submit(key: String, onFailure: (Exception) -> Unit, block: suspend () -> Unit) {
        // One job per key: a tap while that key's job is active is ignored, and a finished job's
        // entry is replaced by the next one.
        if (submitJobs[key]?.isActive == true) return
        submitJobs[key] = viewModelScope.launch {
            try {
                block()
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so the scope still ends it; any other exception goes to
                // onFailure.
                throw failure
            } catch (failure: Exception) {
                onFailure(failure)
            }
        }
    }
    fun sendSmsCode(phone: String, captchaKey: String, captchaAnswer: String, rememberDevice: Boolean) =
        implSendSmsCode(phone, captchaKey, captchaAnswer, rememberDevice)
    fun verifyCode(phone: String, code: String, rememberDevice: Boolean) = implVerifyCode(phone, code, rememberDevice)
    fun loginByPassword(phone: String, password: String, captchaKey: String, captchaAnswer: String) =
        implLoginByPassword(phone, password, captchaKey, captchaAnswer)
    fun submitInitialPassword(password: String, confirmation: String) = implSubmitInitialPassword(password, confirmation)
    fun normalizePhone(raw: String): String = implNormalizePhone(raw)
    fun logout() = implLogout()
    fun isGuestAccount(): Boolean = runtime?.authStore?.isGuest() == true
    internal fun clearUserBoundUiState(preserveLogin: Boolean = false) = implClearUserBoundUiState(preserveLogin)
    internal fun runAuth(
        refreshCaptchaOnFailure: Boolean = false,
        onDeviceMiss: (() -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
        block: suspend (AccountRequestGuard.Request) -> PlatformAuthInfo?,
    ) = implRunAuth(refreshCaptchaOnFailure, onDeviceMiss, onFinished, block)
    fun loadCarrierAvailability(launcher: CarrierLoginLauncher) = implLoadCarrierAvailability(launcher)
    internal fun loadCarrierPending() = implLoadCarrierPending()
    fun loginByCarrier(launcher: CarrierLoginLauncher) = implLoginByCarrier(launcher)

    /** Sends the open content report once; the receipt or the error lands in contentReportUiState. */
    fun submitContentReport(request: com.obrivex.android.platform.ContentReportRequest) {
        val rt = runtime ?: return
        val opened = _contentReportUiState.value
        // Only an open report that is not sending and has no receipt yet can be sent, so a report
        // is sent once.
        if (opened.target == null || opened.busy || opened.receipt != null) return
        val accountVersion = rt.authStore.accountVersion
        _contentReportUiState.value = opened.copy(busy = true, error = null)
        viewModelScope.launch {
            val result = runCatching { rt.api.submitContentReport(request) }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            // A report closed and reopened during the send has another requestKey, and this late
            // result is then dropped.
            if (accountVersion != rt.authStore.accountVersion || _contentReportUiState.value.requestKey != opened.requestKey) return@launch
            _contentReportUiState.value = _contentReportUiState.value.copy(
                busy = false,
                receipt = result.getOrNull(),
                error = result.exceptionOrNull()?.connectionFailureMessage("举报提交失败，请稍后重试"),
            )
        }
    }

    internal fun resetDirectThread() {
        directThreadCursor = null
        directThreadRequestActive = false
        _directThread.value = emptyList()
        _directThreadLoading.value = false
        _directThreadLoadingOlder.value = false
        _directThreadError.value = null
        _directThreadHasMore.value = false
    }

    /**
     * Opens the direct message realtime connection of the signed-in account while in the foreground.
     * A socket that fails or ends is opened again after the back-off; from the fifth failure in a row
     * the conversations are polled at each back-off (Fallback) until a socket authenticates again.
     */
    fun startDirectMessageTransport() {
        directAppForeground = true
        val rt = runtime ?: return
        // Skipped offline, for guests, and while the loop already runs.
        if (!rt.isOnline() || isGuestAccount() || directTransportJob?.isActive == true) return
        val generation = directSessionGeneration
        directTransportJob = viewModelScope.launch {
            val authenticated = Ref.BooleanRef()
            val failures = Ref.IntRef()
            // Runs until the session changes or the app leaves the foreground; each pass opens one
            // socket.
            while (generation == directSessionGeneration && directAppForeground) {
                // In fallback the state stays Fallback while a new socket is tried.
                if (!shouldUseDirectMessageFallback(failures.element)) _directRealtimeState.value = DirectMessageRealtimeState.Connecting
                authenticated.element = false
                try {
                    // The handler receives the authenticated and failure refs, and may reset the
                    // failure count as events arrive.
                    rt.api.collectDirectMessageRealtime(rt.api.directMessageRealtimeTicket()) { event ->
                        handleDirectRealtimeEvent(event, generation, this@AppViewModel, authenticated, failures)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
                if (generation != directSessionGeneration) return@launch
                // Counts each socket that ended or failed.
                failures.element++
                if (shouldUseDirectMessageFallback(failures.element)) {
                    _directRealtimeState.value = DirectMessageRealtimeState.Fallback
                    // From the fallback threshold on, each failure also rereads the conversations,
                    // so the list does not go stale without realtime.
                    scheduleDirectMessageTruthRefresh(generation)
                }
                // The delay depends on the failure count and a random jitter.
                kotlinx.coroutines.delay(directMessageRealtimeBackoffMillis(failures.element, Random.nextDouble()))
            }
        }
    }

    /** Re-reads the conversations and unread count once realtime events may have left them stale. */
    internal fun scheduleDirectMessageTruthRefresh(sessionGeneration: Long) {
        if (sessionGeneration != directSessionGeneration) return
        directTruthRefreshPending = true
        // A reconcile already running picks up the pending flag on its next pass.
        if (directReconcileJob?.isActive == true) return
        directReconcileJob = viewModelScope.launch {
            while (directTruthRefreshPending && sessionGeneration == directSessionGeneration) {
                // Cleared before the read, so a request made during it causes one more pass.
                directTruthRefreshPending = false
                val rt = runtime ?: return@launch
                // A failed read moves to the next pass, which ends unless another request came in.
                val page = runCatching { rt.api.directConversations() }.getOrNull() ?: continue
                if (sessionGeneration != directSessionGeneration) return@launch
                _directConversations.value = page.items
                // The unread total follows the reread list.
                _directUnreadCount.value = page.items.sumOf { it.unreadCount }
            }
        }
    }

    fun pauseDirectMessageTransport() {
        directAppForeground = false
        directTransportJob?.cancel()
        directTransportJob = null
        // Disabled stays Disabled; any other state becomes Paused.
        if (_directRealtimeState.value != DirectMessageRealtimeState.Disabled) {
            _directRealtimeState.value = DirectMessageRealtimeState.Paused
        }
    }

    // region — the Messages tab: conversations and the open chat (DirectMessagesScreen, DirectChatPage)

    private fun directUserId(): String =
        _profile.value?.id?.takeIf { it.isNotBlank() } ?: runtime?.authStore?.currentAuth()?.userId.orEmpty()

    /** A message not yet synced is always the user's own. */
    fun isOwnDirectMessage(message: DirectMessage): Boolean =
        message.localState != com.obrivex.android.platform.DirectMessageLocalState.Synced || message.isSentBy(directUserId())

    /** The Messages page shows or hides: while shown, the list and the notifications are loaded and realtime runs. */
    fun setDirectMessagesVisible(visible: Boolean) {
        directMessagesVisible = visible
        // Hiding only records the flag; showing loads the list and notifications and starts the
        // transport.
        if (!visible) return
        refreshDirectConversations()
        refreshSystemMessages(showLoading = false)
        startDirectMessageTransport()
    }

    fun refreshDirectConversations() {
        val rt = runtime ?: return
        // A request already running is not repeated.
        if (!_loggedIn.value || isGuestAccount() || directConversationRequestActive) return
        directConversationRequestActive = true
        // The spinner shows only when there is no list yet, so refreshes keep the old list
        // visible.
        _directConversationsLoading.value = _directConversations.value.isEmpty()
        _directConversationsError.value = null
        val generation = directSessionGeneration
        viewModelScope.launch {
            try {
                val result = runCatching { directConversationRefreshMutex.withLock { rt.api.directConversations() } }
                result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                // A result from an older session is dropped.
                if (generation != directSessionGeneration) return@launch
                result.onSuccess { page ->
                    _directConversations.value = page.items
                    directConversationCursor = page.nextCursor
                    _directConversationsHasMore.value = page.hasMore
                    _directUnreadCount.value = page.items.sumOf { it.unreadCount }
                }
                // Null on success, so a success also clears an earlier error.
                _directConversationsError.value = result.exceptionOrNull()?.connectionFailureMessage("私信会话加载失败")
            } finally {
                directConversationRequestActive = false
                _directConversationsLoading.value = false
            }
        }
    }

    fun openDirectConversation(conversation: DirectMessageConversation) {
        // Raising the generation makes a thread read still in flight for the previous chat stale.
        directRecipientGeneration++
        resetDirectThread()
        _directChatTarget.value = DirectChatTarget(conversation.id, conversation.peer)
        // The conversation's unread count is zeroed locally at once, and the total is recomputed.
        _directConversations.value = _directConversations.value.map { if (it.id == conversation.id) it.copy(unreadCount = 0) else it }
        _directUnreadCount.value = _directConversations.value.sumOf { it.unreadCount }
        loadDirectThread()
    }

    fun closeDirectConversation() {
        if (_directChatTarget.value == null) return
        directRecipientGeneration++
        _directChatTarget.value = null
        resetDirectThread()
        refreshDirectConversations()
    }

    /** Reads the open conversation again; messages still sending or failed stay below the synced ones. */
    internal fun loadDirectThread() {
        val rt = runtime ?: return
        val target = _directChatTarget.value ?: return
        if (directThreadRequestActive) return
        directThreadRequestActive = true
        // The spinner shows only when the thread is empty.
        _directThreadLoading.value = _directThread.value.isEmpty()
        val recipientGeneration = directRecipientGeneration
        viewModelScope.launch {
            try {
                // Reads the newest page of 30 messages; the empty cursor asks for the start.
                val result = runCatching { directThreadRefreshMutex.withLock { rt.api.directConversation(target.conversationId, "", 30) } }
                result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                if (recipientGeneration != directRecipientGeneration) return@launch
                result.onSuccess { page ->
                    val pending = _directThread.value.filter { it.localState != com.obrivex.android.platform.DirectMessageLocalState.Synced }
                    _directThread.value = page.items + pending
                    directThreadCursor = page.nextCursor
                    _directThreadHasMore.value = page.hasMore
                    _directPolicy.value = page.policy
                }
                _directThreadError.value = result.exceptionOrNull()?.connectionFailureMessage("聊天记录加载失败")
            } finally {
                // When the chat changed, resetDirectThread has already cleared these flags, and
                // leaving them alone keeps the new chat's read from being reported as finished.
                if (recipientGeneration == directRecipientGeneration) {
                    directThreadRequestActive = false
                    _directThreadLoading.value = false
                }
            }
        }
    }

    fun updateDirectDraft(conversationId: String, text: String) {
        _directDrafts.value = _directDrafts.value + (conversationId to text)
    }

    /** Sends the draft of the open conversation (with its picked attachment, if any). */
    fun sendDirectMessage() {
        val target = _directChatTarget.value ?: return
        val content = _directDrafts.value[target.conversationId].orEmpty().trim()
        val attachment = _directAttachments.value[target.conversationId]
        // Nothing is sent when there is neither text nor attachment.
        if (content.isEmpty() && attachment == null) return
        // The local copy has an empty id, the Sending state and a fresh random requestKey, by
        // which its server result is matched later.
        val local = DirectMessage(
            id = "", conversationId = target.conversationId, senderId = directUserId(), recipientId = target.peer.userId,
            content = content, status = "PUBLISHED", riskScore = null, createdAt = java.time.Instant.now().toString(),
            localState = com.obrivex.android.platform.DirectMessageLocalState.Sending,
            requestKey = java.util.UUID.randomUUID().toString(), localAttachment = attachment,
        )
        // Draft and attachment are cleared before the send, so the same text cannot be sent twice
        // by a second tap.
        _directDrafts.value = _directDrafts.value - target.conversationId
        _directAttachments.value = _directAttachments.value - target.conversationId
        _directThread.value = _directThread.value + local
        deliverDirectMessage(local)
    }

    /** A failed message is sent again under its first request key, so the server keeps it once. */
    fun retryDirectMessage(message: DirectMessage) {
        // Only failed messages can be retried.
        if (message.localState != com.obrivex.android.platform.DirectMessageLocalState.Failed) return
        val sending = message.copy(localState = com.obrivex.android.platform.DirectMessageLocalState.Sending, clientError = "")
        // The entry is found by its request key, since a failed message has no server id.
        _directThread.value = _directThread.value.map { if (it.requestKey == message.requestKey) sending else it }
        deliverDirectMessage(sending)
    }

    private fun deliverDirectMessage(local: DirectMessage) {
        val rt = runtime ?: return
        val generation = directSessionGeneration
        _directSending.value = true
        viewModelScope.launch {
            val result = runCatching { sendDirectMessageAttempt(local, rt, local.recipientId, local.requestKey, generation, this@AppViewModel) }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            // Cleared even when the session changed, so the send button is not left busy.
            _directSending.value = false
            if (generation != directSessionGeneration) return@launch
            _directThread.value = _directThread.value.mapNotNull { message ->
                when {
                    message.requestKey != local.requestKey -> message
                    // On success the server message replaces the local one, unless an entry with
                    // that id already exists, from realtime for example, in which case the local
                    // copy is dropped.
                    result.isSuccess -> result.getOrThrow().message.takeIf { sent -> _directThread.value.none { it.id == sent.id && it !== message } }
                    else -> message.copy(
                        localState = com.obrivex.android.platform.DirectMessageLocalState.Failed,
                        clientError = result.exceptionOrNull()!!.connectionFailureMessage("私信发送失败"),
                    )
                }
            }
            result.onSuccess { sent ->
                _directPolicy.value = sent.policy
                // The conversation moves to the top of the list with the server's version.
                _directConversations.value = listOf(sent.conversation) + _directConversations.value.filterNot { it.id == sent.conversation.id }
            }
        }
    }

    fun recallDirectMessage(message: DirectMessage) {
        val rt = runtime ?: return
        // One recall at a time.
        if (_directRecalling.value) return
        _directRecalling.value = true
        viewModelScope.launch {
            val result = runCatching { recallDirectMessage(rt, message) }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            _directRecalling.value = false
            result.onFailure { showToast(it.connectionFailureMessage("消息撤回失败")) }
            // The thread is reread after either outcome, so it shows the server's state.
            loadDirectThread()
        }
    }

    /** Blocks or unblocks the peer of the open conversation. */
    fun setDirectPeerBlocked(blocked: Boolean) {
        val rt = runtime ?: return
        val target = _directChatTarget.value ?: return
        if (_directBlockBusy.value) return
        _directBlockBusy.value = true
        viewModelScope.launch {
            val result = runCatching { setDirectMessageBlocked(rt, target, blocked) }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            _directBlockBusy.value = false
            // The new policy applies only if the same chat is still open.
            result.onSuccess { if (_directChatTarget.value == target) _directPolicy.value = it }
                .onFailure { showToast(it.connectionFailureMessage("私信拉黑设置失败")) }
        }
    }

    fun toggleConversationPinned(conversation: DirectMessageConversation) {
        // Pinning is a local setting only; no request is sent.
        AppSettings.toggleDirectConversationPinned(conversation.id)
    }

    fun setConversationMuted(conversation: DirectMessageConversation, muted: Boolean) =
        directConversationAction("私信免打扰设置失败", { setConversationMuted(it, conversation.id, muted) }) {
            applyDirectConversationMuted(it, conversation.id, muted)
        }

    fun deleteDirectConversation(conversation: DirectMessageConversation) =
        directConversationAction("会话删除失败", { hideConversation(it, conversation.id) }) {
            AppSettings.unpinDirectConversation(conversation.id)
            hideDirectConversation(it, conversation.id)
        }

    private fun directConversationAction(
        fallback: String,
        call: suspend (AppRuntime) -> Boolean,
        apply: (List<DirectMessageConversation>) -> List<DirectMessageConversation>,
    ) {
        val rt = runtime ?: return
        // One conversation action at a time.
        if (_directConversationActionBusy.value) return
        _directConversationActionBusy.value = true
        viewModelScope.launch {
            val result = runCatching { call(rt) }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            _directConversationActionBusy.value = false
            // The list changes only when the call returns true; false without an error shows the
            // fallback toast.
            if (result.getOrNull() == true) _directConversations.value = apply(_directConversations.value)
            else showToast(result.exceptionOrNull()?.connectionFailureMessage(fallback) ?: fallback)
        }
    }

    /** Opens the message's attachment. */
    fun openDirectCardMessage(message: DirectMessage, uriHandler: androidx.compose.ui.platform.UriHandler) {
        val rt = runtime ?: return
        // Messages without an attachment are ignored.
        if (!message.hasAttachment) return
        viewModelScope.launch {
            val result = runCatching { openDirectAttachment(rt, message) }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            result.onSuccess { uriHandler.openUri(it) }.onFailure { showToast(it.connectionFailureMessage("附件加载失败")) }
        }
    }

    /** Opens the conversation the message belongs to, with its peer. */
    fun openDirectMessageRelated(message: DirectMessage, peer: DirectMessagePeer) {
        // Opening the conversation already shown does nothing.
        if (_directChatTarget.value?.conversationId == message.conversationId) return
        // Like openDirectConversation, but the unread counts are left unchanged.
        directRecipientGeneration++
        resetDirectThread()
        _directChatTarget.value = DirectChatTarget(message.conversationId, peer)
        loadDirectThread()
    }

    // Me tab: loaders of one content key, the retry of a failed collection, feedback.

    /** Loads one key of the Me tab's content under [request]; a failure is kept as that key's status. */
    internal suspend fun <T> refreshAccountSnapshot(
        runtime: AppRuntime,
        request: AccountRequestGuard.Request?,
        kind: String,
        flow: MutableStateFlow<T>,
        deferredLoader: suspend () -> T,
    ) = readMyContent(runtime, kind, flow, { request?.isCurrent() ?: true }, deferredLoader)

    /** Reloads the collection whose load failed ([key] is the myContentStatus key shown with the retry). */
    fun retryProfileContent(key: String) {
        val rt = runtime ?: return
        val request = accountRefreshRequests.begin(rt.authStore) ?: return
        viewModelScope.launch {
            // Only these five keys are known; any other key does nothing.
            when (key) {
                "favorites" -> refreshFavorites(this@AppViewModel, rt, request)
                "favoritePosts" -> loadFavoritePosts(rt, request)
                "likes" -> refreshAccountSnapshot(rt, request, key, _myLikes) { rt.api.myLikes() }
                "likedPosts" -> refreshAccountSnapshot(rt, request, key, _myLikedPosts) { rt.api.myLikedPosts() }
                "activity" -> refreshAccountSnapshot(rt, request, key, _myActivity) { rt.api.myActivity() }
            }
        }
    }

    private var lastFeedbackReceipt: FeedbackReceipt? = null

    /** Sends the contact page's feedback (the signed-in account's); the receipt is kept for [exportFeedbackKeyForReceipt]. */
    internal suspend fun submitFeedback(
        category: String,
        categoryText: String,
        content: String,
        contactPhoneText: String,
        contactQQText: String,
        images: List<com.obrivex.android.platform.FeedbackImage>,
    ): FeedbackReceipt {
        val id = communityRequest(requireLogin = true) { it.submitFeedback(content, contactPhoneText, contactQQText, images) }
        // Kept so exportFeedbackKeyForReceipt returns this receipt's number.
        return FeedbackReceipt(id, category, categoryText).also { lastFeedbackReceipt = it }
    }

    /** The receipt number of the feedback sent last, as the user copies it to ask about it. */
    fun exportFeedbackKeyForReceipt(): String = lastFeedbackReceipt?.formattedReceiptNumber.orEmpty()

    // ── Creator studio ─────────────────────────────────────
    /** A request of the creator cloud and token pages: GET reads the portal, other methods act through the creator service. */
    internal suspend fun portalRequest(method: String, path: String, body: JsonValue): JsonValue =
        if (method == "GET") readCreatorPortal(path) else actCreatorService(path, method, body)

    /**
     * The detail page's APK button: downloads the work's APK through downloadWorkApk and reports
     * busy through onBusy; a failure is shown as a toast.
     */
    suspend fun downloadApk(listing: AppListing, onBusy: (Boolean) -> Unit) {
        onBusy(true)
        try {
            downloadWorkApk(listing)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any failure other than cancellation becomes a toast with its message.
            showToast(error.message ?: "暂时无法下载，请重试")
        } finally {
            // Busy is reported false on every exit.
            onBusy(false)
        }
    }

    // ── Shell: notification targets ─────────────────────────
    /** A notification's conversation: opened from the conversations held, else read anew. */
    suspend fun openNotificationConversation(id: String) {
        val rt = checkNotNull(runtime) { "应用尚未初始化" }
        // Looks in the list held first, then in the server's first page; a conversation in neither
        // fails with "no longer exists".
        val conversation = _directConversations.value.firstOrNull { it.id == id }
            ?: rt.api.directConversations().items.firstOrNull { it.id == id }
            ?: throw IllegalStateException("会话已不存在")
        openDirectConversation(conversation)
    }

    /** The author a notification's /profile/<id> link names. */
    fun notificationAuthorId(id: String): String {
        // Refuses blank ids and ids with '/', so the link names one user.
        require(id.isNotBlank() && '/' !in id) { "通知链接无效" }
        return id
    }
    // ── Work page comments ──────────────────────────────────
    /** The work page's sort chip: hot, then latest, then mixed, reloading through selectCommentOrder. */
    fun toggleCommentOrder(id: String) {
        val orders = WorkCommentOrder.entries
        // Moves to the next order in declaration order, wrapping to the first. Example: from the
        // last of three entries, (2 + 1) % 3 = 0.
        selectCommentOrder(id, orders[(orders.indexOf(commentOrder(id)) + 1) % orders.size])
    }

    /** The work page's APK download, as downloadApk does it for the loaded detail's listing. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun downloadCurrentApk(context: android.content.Context, listing: AppListing, detail: AppDetail?, availability: com.obrivex.android.platform.WorkAvailability) =
        downloadApk(detail?.listing?.takeIf { it.id == listing.id } ?: listing) {}

    // ── Messages: the chat's attachment, a conversation opened with an author ──
    /** The file sent with the next message of [conversationId]; null drops the one picked. */
    fun setDirectAttachment(conversationId: String, file: CommunityMediaFile?) {
        // The previously picked file is deleted when it is replaced or dropped; picking the same
        // file again keeps it.
        _directAttachments.value[conversationId]?.takeIf { it != file }?.let { deleteCommunityMediaFile(it.path) }
        _directAttachments.value = if (file == null) _directAttachments.value - conversationId else _directAttachments.value + (conversationId to file)
    }

    /** Opens the conversation with [userId] (an author messaged from a profile): the one held, else the server's. */
    fun openDirectConversationWith(userId: String) {
        val rt = runtime ?: return
        // A conversation already held with that user opens at once, without a request.
        _directConversations.value.firstOrNull { it.peer.userId == userId }?.let { return openDirectConversation(it) }
        viewModelScope.launch {
            val result = runCatching { rt.api.directConversationWith(userId) }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            result.onSuccess { openDirectConversation(it) }.onFailure { showToast(it.connectionFailureMessage("私信会话创建失败")) }
        }
    }

    // ── A work's update timeline ──────────────────────────────────
    /** A page of [workId]'s update posts on its board, newest first (preview: the first 3), from [cursor] (null: the first page). */
    internal suspend fun communityWorkUpdates(workId: String, cursor: String?, preview: Boolean): CommunityPage<CommunityPostSummary> =
        communityRequest { fetchUpdatePosts(it, preview, workId, androidx.compose.runtime.mutableStateOf(cursor.orEmpty())) }

    private val _seenCommunityPosts = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    /** The update posts of each work opened from its timeline. */
    val seenCommunityPosts = _seenCommunityPosts.asStateFlow()

    /** Records that [postId], an update of [workId], was opened from the work's timeline. */
    fun markCommunityPostSeen(workId: String, postId: String) =
        _seenCommunityPosts.update { it + (workId to it[workId].orEmpty() + postId) }
}

/**
 * Asks for as many comments as shown, but 30 to 100. Example: 0 shown asks for 30, 45 asks for 45,
 * 150 asks for 100.
 */
private suspend fun communityComments(rt: AppRuntime, id: String, model: AppViewModel): CommunityPage<CommunityComment> {
    val loaded = model._communityComments.value.size.coerceAtLeast(30).coerceAtMost(100)
    return rt.api.communityComments(id, size = loaded)
}

/**
 * One page of 20 community posts, using the view model's current sort, category, query, days,
 * work, post type, author and exchange section; the cursor comes from the ref.
 */
private suspend fun communityPosts(
    rt: AppRuntime,
    model: AppViewModel,
    cursor: Ref.ObjectRef<String?>,
): CommunityPage<CommunityPostSummary> = rt.api.communityPosts(
    sort = model._communitySort.value,
    category = model._communityCategory.value,
    query = model._communityQuery.value,
    cursor = cursor.element,
    size = 20,
    days = model._communityDays.value,
    appId = model._communityWorkId.value,
    postType = model._communityPostType.value,
    authorId = model._communityAuthorFilter.value,
    exchangeSection = model._communityExchangeSection.value,
)
