/*
 * Renders the home store: a full-screen feed of works, with detail, preview and author pages
 * stacked above it by the shared work navigation. The "selected" feed and the "following" feed are
 * paged inside this composable by keyed effects, while the remaining mode shows the view model's
 * feed. The current mode chooses which list, loading flag and error reach the content. Further
 * effects keep the page motion, view reporting, status bar, fullscreen and back handling in step
 * with the page on top. Mutable State holders, rather than plain values, go to the content and
 * overlay composables, so those children can read and write the same paging, drag and fullscreen
 * state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.WorkBadgeRegistry
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.platform.nowEpochMillis
import com.obrivex.android.runtime.provideAppRuntime
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/**
 * Hosts the whole home tab; the callbacks pass navigation, login and system UI requests to the
 * caller, and visible is used to pause loading, view reporting and back handling while the tab is
 * hidden.
 */
@Composable
fun HomeStoreScreen(
    vm: AppViewModel,
    modifier: Modifier = Modifier,
    bottomInset: Dp = 0.dp,
    onNotificationsClick: () -> Unit = {},
    onMessagesClick: () -> Unit = {},
    onSearchClick: () -> Unit = {},
    onRequestLogin: () -> Unit = {},
    onFullscreenChanged: (Boolean) -> Unit = {},
    onAuthorClick: (String) -> Unit = {},
    onExternalWorkClosed: () -> Unit = {},
    onReport: (String, CommunityPostType) -> Unit = { _, _ -> },
    onOpenCommentSheet: (AppListing) -> Unit = {},
    onDarkStatusBarChanged: (Boolean) -> Unit = {},
    visible: Boolean = true,
    darkStatusBar: Boolean = false,
    onMainPageVisibleChange: (Boolean) -> Unit = {},
    canOpen: () -> Boolean = { true },
    onMessageAuthor: (String) -> Unit = {},
) {
    // When no comments host is provided, the expanded flag is false, so back handling is not
    // blocked by comments.
    val recommendationComments = LocalRecommendationComments.current
    val recommendationCommentsExpanded = recommendationComments?.expanded == true
    val feed by vm.feed.collectAsState()
    val workMetricsRevision by vm.workMetricsRevision.collectAsState()
    val feedLoading by vm.feedLoading.collectAsState()
    val feedError by vm.feedError.collectAsState()
    val homeWorkOpenTarget by vm.homeWorkOpenTarget.collectAsState()
    val categories by vm.categories.collectAsState()
    val selectedCategoryId by vm.selectedCategoryId.collectAsState()
    val currentDetail by vm.listingDetail.collectAsState()
    val currentDetailLoading by vm.listingDetailLoading.collectAsState()
    val currentDetailError by vm.listingDetailError.collectAsState()
    // Both the State object and its delegated value are kept: the value is read here, and the
    // State object is handed to child composables so they read the latest value themselves.
    val loggedInState = vm.loggedIn.collectAsState()
    val loggedIn by loggedInState
    val authenticatedUiState = vm.accountUiGeneration.collectAsState()
    val authenticatedUi by authenticatedUiState
    val currentUser by vm.profile.collectAsState()
    val currentAuthorAppsState = vm.authorApps.collectAsState()
    val currentAuthorApps by currentAuthorAppsState
    val authorLoadingState = vm.authorAppsLoading.collectAsState()
    val authorLoading by authorLoadingState
    val authorErrorState = vm.authorAppsError.collectAsState()
    val authorError by authorErrorState
    val authorProfileState = vm.authorProfile.collectAsState()
    val authorProfile by authorProfileState
    val myActions by vm.listingActions.collectAsState()
    val pendingReactionsState = vm.pendingWorkReactions.collectAsState()
    val pendingReactions by pendingReactionsState
    val confirmedReactionChoices by vm.workReactions.confirmedChoices.collectAsState()
    val authorFollowMap by vm.authorFollowMap.collectAsState()
    val bulletComments by vm.bullets.collectAsState()
    val bulletLoadingMap by vm.bulletsLoading.collectAsState()
    val bulletErrorMap by vm.bulletErrors.collectAsState()
    // Empty when no profile is loaded; ownership checks below also require a non-blank id, so an
    // empty id never matches an author.
    val currentUserId = currentUser?.id.orEmpty()
    // Keyed on the account generation, so each change of account returns the mode to Selected.
    val feedModeState = remember(authenticatedUi) { mutableStateOf(HomeFeedMode.Selected) }
    var feedMode by feedModeState
    val showingFollowingFeed = feedMode == HomeFeedMode.Following
    val showingSelectedFeed = feedMode == HomeFeedMode.Selected
    val workBadgeSelectionRevision by WorkBadgeRegistry.selectionRevision.collectAsState()
    // A fresh seed whenever the mode, visibility, account or badge selection changes.
    val selectedSeed = remember(feedMode, visible, authenticatedUi, workBadgeSelectionRevision) {
        nowEpochMillis()
    }
    // Every piece of selected-feed state below is keyed on the seed, so a new seed clears the
    // list, sets the page back to 1 and clears the retry count, hasMore and error in one step.
    var selectedWorks by remember(selectedSeed) {
        mutableStateOf<List<AppListing>>(emptyList())
    }
    val selectedPageState = remember(selectedSeed) { mutableIntStateOf(1) }
    var selectedPage by selectedPageState
    val selectedRetryState = remember(selectedSeed) { mutableIntStateOf(0) }
    var selectedRetry by selectedRetryState
    val selectedHasMoreState = remember(selectedSeed) { mutableStateOf(false) }
    var selectedHasMore by selectedHasMoreState
    // Starts as true when the selected feed is showing, so the first frame shows the loader rather
    // than an empty feed before the effect runs.
    val selectedLoadingState = remember(selectedSeed) { mutableStateOf(showingSelectedFeed) }
    var selectedLoading by selectedLoadingState
    val selectedErrorState = remember(selectedSeed) { mutableStateOf<String?>(null) }
    var selectedError by selectedErrorState
    // Bumping selectedPage loads the next page and bumping selectedRetry repeats the current one;
    // each key change cancels the running request and starts a new one.
    LaunchedEffect(feedMode, selectedSeed, selectedPage, selectedRetry, visible) {
        // Nothing is fetched while another mode is showing or the tab is hidden; the effect
        // restarts when either key changes.
        if (!showingSelectedFeed || !visible) return@LaunchedEffect
        selectedLoading = true
        selectedError = null
        try {
            val api = provideAppRuntime().api
            // Pages of 24 items are requested, and the same seed is sent for every page of one
            // seed's session.
            val response = api.listStorePage(
                page = selectedPage,
                size = 24,
                sort = "selected",
                targetDevice = null,
                techStack = null,
                q = null,
                categoryId = null,
                categoryCode = null,
                authorId = null,
                order = "desc",
                seed = selectedSeed,
                onlineOnly = true,
                androidDownloadOnly = false,
                publishedDays = 0,
                verifyDiscoveryRules = false,
                awaitCategoryNames = false,
            )
            // Page 1 replaces the list, and later pages append with duplicates removed by id,
            // keeping the first copy: existing [a, b] plus response [b, c] gives [a, b, c].
            selectedWorks = if (selectedPage == 1) {
                response.items
            } else {
                (selectedWorks + response.items).distinctBy { it.id }
            }
            selectedHasMore = response.hasMore
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // A fixed fallback message is used when the exception carries no message.
            selectedError = error.message ?: "精选作品加载失败"
        } finally {
            // Runs on success, failure and cancellation; a restarted run sets loading back to true
            // as its first step.
            selectedLoading = false
        }
    }
    // All following-feed state is keyed on the account generation, so switching accounts drops the
    // previous account's authors, works, paging and errors.
    val selectedFollowingAuthorState = remember(authenticatedUi) {
        mutableStateOf<UserSocialProfile?>(null)
    }
    var selectedFollowingAuthor by selectedFollowingAuthorState
    val followingAuthorsState = remember(authenticatedUi) {
        mutableStateOf<List<UserSocialProfile>>(emptyList())
    }
    var followingAuthors by followingAuthorsState
    val followingAuthorsLoadingState = remember(authenticatedUi) { mutableStateOf(false) }
    var followingAuthorsLoading by followingAuthorsLoadingState
    val followingAuthorsErrorState = remember(authenticatedUi) { mutableStateOf<String?>(null) }
    var followingAuthorsError by followingAuthorsErrorState
    val followingAuthorsRefreshState = remember(authenticatedUi) { mutableIntStateOf(0) }
    var followingAuthorsRefresh by followingAuthorsRefreshState
    val followingArtworksState = remember(authenticatedUi) {
        mutableStateOf<List<AppListing>>(emptyList())
    }
    var followingArtworks by followingArtworksState
    val followingLoadingState = remember(authenticatedUi) { mutableStateOf(false) }
    var followingLoading by followingLoadingState
    val followingErrorState = remember(authenticatedUi) { mutableStateOf<String?>(null) }
    var followingError by followingErrorState
    // The following feed counts pages from 0, while the selected feed counts from 1.
    val followingPageState = remember(authenticatedUi) { mutableIntStateOf(0) }
    var followingPage by followingPageState
    val followingHasMoreState = remember(authenticatedUi) { mutableStateOf(false) }
    var followingHasMore by followingHasMoreState
    val followingWorkRefreshState = remember(authenticatedUi) { mutableIntStateOf(0) }
    var followingWorkRefresh by followingWorkRefreshState
    // For modes other than Selected and Following, loading and error come from the view model's
    // feed flows.
    val activeLoading = if (showingSelectedFeed) {
        selectedLoading
    } else if (showingFollowingFeed) {
        followingLoading
    } else {
        feedLoading
    }
    val activeError = if (showingSelectedFeed) {
        selectedError
    } else if (showingFollowingFeed) {
        followingError
    } else {
        feedError
    }

    // Clears the following list and starts again from page 0; the refresh counter is bumped
    // because followingPage may already be 0, and only a changed key restarts the works effect.
    fun refreshFollowing() {
        followingPage = 0
        followingArtworks = emptyList()
        followingHasMore = false
        followingLoading = true
        followingError = null
        followingWorkRefresh += 1
    }

    // loggedIn is read when the effect starts but is not one of its keys, so the effect reruns
    // only on mode, account generation, refresh or visibility changes.
    LaunchedEffect(showingFollowingFeed, authenticatedUi, followingAuthorsRefresh, visible) {
        if (!showingFollowingFeed || !loggedIn || !visible) return@LaunchedEffect
        followingAuthorsLoading = true
        followingAuthorsError = null
        try {
            followingAuthors = vm.followingAuthors()
            val current = selectedFollowingAuthor
            // If the chosen author is no longer among the followed authors, the filter is cleared
            // and the works list reloads unfiltered.
            if (current != null && followingAuthors.none { it.userId == current.userId }) {
                selectedFollowingAuthor = null
                refreshFollowing()
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            followingAuthorsError = error.message ?: "作者列表加载失败"
        } finally {
            followingAuthorsLoading = false
        }
    }
    // Unlike the authors effect, this one is not keyed on visibility, so a page or refresh change
    // loads works even while the tab is hidden.
    LaunchedEffect(
        showingFollowingFeed,
        authenticatedUi,
        selectedFollowingAuthor?.userId,
        followingPage,
        followingWorkRefresh,
    ) {
        if (!showingFollowingFeed || !loggedIn) return@LaunchedEffect
        followingLoading = true
        followingError = null
        try {
            // A null author id requests works from all followed authors, and a non-null one
            // narrows the request to that author.
            val response = vm.followingWorks(
                authorId = selectedFollowingAuthor?.userId,
                page = followingPage,
            )
            // Page 0 replaces the list, and later pages append with duplicates removed by id.
            followingArtworks = if (followingPage == 0) {
                response.items
            } else {
                (followingArtworks + response.items).distinctBy { it.id }
            }
            followingHasMore = response.hasMore
            // An empty page that still reports more items advances the page at once; for example,
            // page 0 returning no items with hasMore true sets the page to 1, which restarts this
            // effect.
            if (response.items.isEmpty() && response.hasMore) {
                followingPage += 1
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            followingError = error.message ?: "关注作品加载失败"
        } finally {
            followingLoading = false
        }
    }
    val workNavigation = vm.homeWorkNavigation
    val workPage = workNavigation.currentPage
    val detailListing = (workPage as? HomeWorkPage.Detail)?.listing
    // The open target is read straight from the flow; the collected homeWorkOpenTarget above
    // already makes this composable recompose when it changes.
    val openTarget = vm.homeWorkOpenTarget.value
    // A detail page counts as external only while its listing is the one named by the pending open
    // target.
    val externalDetail = detailListing
        ?.takeIf { listing -> openTarget?.listing?.id == listing.id }
    val authorBackdropListing = (workPage as? HomeWorkPage.Author)?.listing
    val reportBackdropAuthorId = authorBackdropListing?.authorId.orEmpty()
    // The author id is empty unless an author page is on top.
    val authorContent = rememberPublicAuthorContent(vm, reportBackdropAuthorId)
    val previewListing = (workPage as? HomeWorkPage.Preview)?.listing
    // Holds a listing while the user drags a detail page; while it is set, the closing animation
    // below is skipped.
    val draggedDetailListingState = remember { mutableStateOf<AppListing?>(null) }
    var draggedDetailListing by draggedDetailListingState
    val detailSurfaceListingState = remember { mutableStateOf<AppListing?>(null) }
    var detailSurfaceListing by detailSurfaceListingState
    // -1f marks that no opening drag is in progress.
    val detailDragProgressState = remember { mutableFloatStateOf(-1f) }
    var detailDragProgress by detailDragProgressState
    val detailCoroutineScope = rememberCoroutineScope()
    // Created once and bound to this composition's coroutine scope, so its animations are
    // cancelled when the screen leaves composition.
    val detailMotion = remember { HomeDetailMotion(detailCoroutineScope) }
    val detailMediaFullscreenState = remember { mutableStateOf(false) }
    var detailMediaFullscreen by detailMediaFullscreenState
    val externalWorkActiveState = remember { mutableStateOf(false) }
    var externalWorkActive by externalWorkActiveState
    val density = LocalDensity.current
    val workPlayerStateHolder = vm.workPlayer.state.collectAsState()
    val workPlayerState by workPlayerStateHolder
    val appForegroundHolder = appForegroundState().collectAsState()
    val appForegroundState by appForegroundHolder

    // Resolves whether a like or favorite is on: false when logged out; otherwise a pending
    // change's desired value wins, then the loaded actions pair (first is like, second is
    // favorite), then the confirmed choice, and null when none of these knows.
    fun reactionSelection(listingId: String, kind: WorkReactionKind): Boolean? {
        if (!loggedIn) return false
        pendingReactions[WorkReactionKey(listingId, kind)]?.desired?.let { return it }
        myActions[listingId]?.let { actions ->
            return if (kind == WorkReactionKind.Like) actions.first else actions.second
        }
        return confirmedReactionChoices[WorkReactionKey(listingId, kind)]
    }

    fun requestLoginForCommunityAction(message: String) {
        showToast(message)
        onRequestLogin()
    }

    // Shows the completed or cancelled message after a successful toggle; on failure a lost login
    // session leads to the login prompt, and any other failure shows the failed message.
    fun showToggleResult(
        success: Boolean,
        active: Boolean,
        completed: String,
        cancelled: String,
        failed: String,
    ) {
        if (success) {
            showToast(if (active) completed else cancelled)
        } else if (!vm.loggedIn.value) {
            requestLoginForCommunityAction("登录状态已失效，请重新登录")
        } else {
            showToast(failed)
        }
    }

    // Works with a mobile runtime and a non-blank play URL open in the player, unless local
    // preview content is active; other works open as a detail page, and their detail loads only if
    // navigation accepted the page.
    fun openWorkRun(listing: AppListing) {
        if (listing.supportsMobileRuntime() && listing.playUrl.isNotBlank()) {
            if (!vm.localPreviewContentActive) {
                vm.workPlayer.open(WorkPlayRequest.fromListing(listing))
            }
        } else if (workNavigation.openDetail(listing)) {
            vm.loadListingDetail(listing.id)
        }
    }

    // Clears any drag and media fullscreen, then loads what the new top page needs; author,
    // preview and empty stacks clear the loaded detail so it cannot be shown for the wrong
    // listing.
    fun refreshCurrentWorkPage() {
        draggedDetailListing = null
        detailMediaFullscreen = false
        when (val page = workNavigation.current.value) {
            is HomeWorkPage.Detail -> vm.loadListingDetail(page.listing.id)
            is HomeWorkPage.Author -> {
                vm.clearListingDetail()
                vm.loadAuthorApps(page.listing.authorId)
            }
            is HomeWorkPage.Preview -> {
                vm.clearListingDetail()
                if (loggedIn) vm.loadMyActions(page.listing.id)
            }
            null -> vm.clearListingDetail()
        }
    }

    // The page is refreshed only when navigation accepted the new detail page.
    fun openDetailPage(listing: AppListing) {
        if (workNavigation.openDetail(listing)) {
            refreshCurrentWorkPage()
        }
    }

    fun openAuthorPage(listing: AppListing) {
        if (workNavigation.openAuthor(listing)) {
            refreshCurrentWorkPage()
        }
    }

    // The flag guards the callback, so onExternalWorkClosed runs once for each external open.
    fun finishExternalWorkIfNeeded() {
        if (!externalWorkActive) return
        externalWorkActive = false
        onExternalWorkClosed()
    }

    // The refresh comes after back() so that it loads data for the page now on top; when back()
    // yields null, the external work session is closed.
    fun closeWorkPage() {
        val previous = workNavigation.back()
        refreshCurrentWorkPage()
        if (previous == null) finishExternalWorkIfNeeded()
    }

    // A blank target id stops with a message; a blank display name falls back to the target type's
    // name, and a refused open is treated as needing login.
    fun openContentReport(
        targetType: ContentReportTargetType,
        targetId: String,
        displayName: String,
    ) {
        if (targetId.isBlank()) {
            showToast("举报目标暂不可用")
            return
        }
        val opened = vm.openContentReport(
            ContentReportTarget(
                type = targetType,
                id = targetId,
                displayTitle = displayName.ifBlank { targetType.displayName },
            ),
        )
        if (!opened) requestLoginForCommunityAction("登录后即可举报")
    }

    // With a detail on top, an external open starts the motion from 0f and a different listing
    // from -1f, while the same listing keeps its current position, and then the page settles open.
    // With no detail, nothing runs during a drag or when nothing is displayed; if the tab is
    // hidden the effect waits 352 ms and restarts from -1f, then settles closed and clears the
    // surface listing when that finishes.
    LaunchedEffect(detailListing?.id, openTarget?.requestId, visible) {
        if (detailListing != null) {
            if (externalDetail != null) {
                detailMotion.beginDrag(0f)
            } else if (detailSurfaceListing?.id != detailListing.id) {
                detailMotion.beginDrag(-1f)
            }
            detailSurfaceListing = detailListing
            detailMotion.settle(true)
            return@LaunchedEffect
        }
        if (draggedDetailListing != null || !detailMotion.displayed) return@LaunchedEffect
        if (!visible) {
            delay(352L)
            detailMotion.beginDrag(-1f)
        }
        detailMotion.settle(false) { detailSurfaceListing = null }
    }
    // A new header overlay is created each time the account, feed mode, chosen author, visibility
    // or foreground state changes.
    val headerOverlay = remember(
        authenticatedUi,
        showingFollowingFeed,
        selectedFollowingAuthor?.userId,
        visible,
        appForegroundState,
    ) {
        RecommendationHeaderOverlay()
    }
    // The sync is active only while visible with no player open; it is keyed on the page and
    // account together, and foreground is also required before reporting.
    LiveStateSync(workPage to authenticatedUi, visible && workPlayerState == null) {
        if (!visible || !appForegroundState) return@LiveStateSync
        val visibleListing = when (workPage) {
            is HomeWorkPage.Detail -> workPage.listing
            is HomeWorkPage.Preview -> workPage.listing
            else -> null
        }
        if (visibleListing != null) {
            // The last argument is true only for a detail page, not for a preview.
            vm.syncVisibleWork(visibleListing.id, visibleListing.authorId, workPage is HomeWorkPage.Detail)
        }
        (workPage as? HomeWorkPage.Author)?.let { author ->
            vm.syncVisibleAuthor(author.listing.authorId)
        }
    }
    // A preview's id wins; otherwise the detail id counts only once the loaded detail matches the
    // detail page on top.
    val viewedWork = previewListing?.id
        ?: currentDetail?.listing?.id?.takeIf { it == detailListing?.id }
    // A view needs the tab visible and in the foreground with no player open, and for a detail
    // page the detail must also have finished loading.
    val viewEligible = visible &&
        appForegroundState &&
        workPlayerState == null &&
        viewedWork != null &&
        (previewListing != null || !currentDetailLoading)
    // Keyed on the account generation as well, so the same work can be recorded again after the
    // account changes.
    LaunchedEffect(viewedWork, viewEligible, authenticatedUi) {
        if (!viewEligible) return@LaunchedEffect
        val workId = viewedWork ?: return@LaunchedEffect
        reportVisibleWorkView { vm.recordWorkView(workId) }
    }
    // Same as mainPageVisible below plus the visibility check; it enables feed interaction, while
    // mainPageVisible is what the caller is told.
    val mainPageReady = visible &&
        detailListing == null &&
        previewListing == null &&
        authorBackdropListing == null &&
        workPlayerState == null
    var feedPageIndex by remember { mutableIntStateOf(0) }
    val mainPageVisible = detailListing == null &&
        previewListing == null &&
        authorBackdropListing == null &&
        workPlayerState == null
    // Tells the caller each time the main page becomes covered or uncovered by a work page or the
    // player.
    LaunchedEffect(mainPageVisible) {
        onMainPageVisibleChange(mainPageVisible)
    }
    // The feed mode is a key because it decides which list is mapped, and the metrics revision
    // forces a remap when known metrics change without the list itself changing.
    val workMetrics = remember(feedMode, selectedWorks, followingArtworks, feed, workMetricsRevision) {
        val source = if (showingSelectedFeed) {
            selectedWorks
        } else if (showingFollowingFeed) {
            followingArtworks
        } else {
            feed
        }
        source.map { vm.knownWorkMetrics(it) }
    }
    // True only before the active mode has any items; later page loads do not count as initial
    // loading.
    val initialLoading = workMetrics.isEmpty() && activeLoading
    // The Selected and Following modes are always immersive, while the remaining mode becomes
    // immersive only once it has items or is loading them.
    val immersiveFeed = initialLoading ||
        workMetrics.isNotEmpty() ||
        showingFollowingFeed ||
        showingSelectedFeed
    // Detail and author pages use the normal status bar even over an immersive feed.
    val useDarkStatusBar = immersiveFeed && detailListing == null && authorBackdropListing == null
    LaunchedEffect(useDarkStatusBar) {
        onDarkStatusBarChanged(useDarkStatusBar)
    }
    // Each open request is handled once while visible: it marks an external session, refreshes the
    // top page, starts the run when fullscreen was asked for, and then consumes the request by its
    // id.
    LaunchedEffect(visible, homeWorkOpenTarget?.requestId) {
        if (!visible) return@LaunchedEffect
        val target = homeWorkOpenTarget ?: return@LaunchedEffect
        externalWorkActive = true
        refreshCurrentWorkPage()
        if (target.startFullscreen) {
            openWorkRun(target.listing)
        }
        vm.consumeHomeWorkOpenTarget(target.requestId)
    }
    // Reloads the author or detail data for the top page when the tab becomes visible or the login
    // or account changes.
    LaunchedEffect(visible, loggedIn, authenticatedUi) {
        if (!visible) return@LaunchedEffect
        when (val page = workNavigation.current.value) {
            is HomeWorkPage.Author -> vm.loadAuthorApps(page.listing.authorId)
            is HomeWorkPage.Detail -> vm.loadListingDetail(page.listing.id)
            else -> Unit
        }
    }
    // Fullscreen is reported only while the tab is visible, so hiding the tab releases it.
    LaunchedEffect(visible, detailMediaFullscreen) {
        onFullscreenChanged(visible && detailMediaFullscreen)
    }
    // Releases fullscreen when the screen leaves composition, whatever state it was in.
    DisposableEffect(Unit) {
        onDispose {
            onFullscreenChanged(false)
        }
    }
    // Back closes a work page only when no comments, player or author detail is open above it.
    val backEnabled = visible &&
        !recommendationCommentsExpanded &&
        workPlayerState == null &&
        !authorContent.detailOpen &&
        (detailListing != null || previewListing != null || authorBackdropListing != null)
    PlatformBackHandler(backEnabled) {
        closeWorkPage()
    }

    // Black behind an immersive feed, and the theme background otherwise.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(
                if (immersiveFeed) Color.Black
                else MaterialTheme.colorScheme.background,
            ),
    ) {
        // Owned here and handed to the content, which writes the measured top bar height into it.
        val feedTopBarHeightPxState = remember { mutableIntStateOf(0) }
        // Returns a composable that is applied to this BoxWithConstraints scope; most arguments
        // are State holders, so the content and this screen share one copy of each value.
        HomeStoreScreenBoxContent(
            density = density, fullFeedLoading = initialLoading, feedInteractionEnabled = mainPageReady,
            bottomInset = bottomInset, showingFollowing = showingFollowingFeed, visibleFeed = workMetrics,
            externalDetail = externalDetail, feedError = activeError, showingSelected = showingSelectedFeed,
            useBlackHomeBackground = immersiveFeed, selectedRetry = selectedRetryState,
            followingPage = followingPageState, followingWorks = followingArtworksState,
            followingHasMore = followingHasMoreState, followingLoading = followingLoadingState,
            followingError = followingErrorState, followingRetry = followingWorkRefreshState, vm = vm,
            selectedFollowingAuthor = selectedFollowingAuthorState, visible = visible, detailListing = detailListing,
            playListing = previewListing, authorListing = authorBackdropListing, loggedIn = loggedInState,
            foreground = appForegroundHolder, commentsOpen = recommendationCommentsExpanded,
            selectedLoading = selectedLoadingState, selectedHasMore = selectedHasMoreState,
            selectedError = selectedErrorState, selectedPage = selectedPageState, mode = feedModeState,
            feedTopBarHeightPx = feedTopBarHeightPxState, player = workPlayerStateHolder,
            draggedDetailListing = draggedDetailListingState, accountGeneration = authenticatedUiState,
            currentUserId = currentUserId, workNavigation = workNavigation, onOpenDiscover = {},
            mainPageSwipeEnabled = false, detailDragAllowed = canOpen, pendingReactions = pendingReactionsState,
            listingActions = vm.listingActions.collectAsState(),
            confirmedReactions = vm.workReactions.confirmedChoices.collectAsState(),
            authorFollowMap = vm.authorFollowMap.collectAsState(), detailMediaFullscreen = detailMediaFullscreenState,
            detailMotion = detailMotion, detailSurfaceListing = detailSurfaceListingState,
            detailOpeningDragOrigin = detailDragProgressState, headerOverlay = headerOverlay,
            onRequestLogin = onRequestLogin, onOpenCommentSheet = onOpenCommentSheet, loading = activeLoading,
            onMenu = {}, onSearch = onSearchClick, inlineComments = recommendationComments,
            authorsRetry = followingAuthorsRefreshState, selectedCategory = vm.selectedCategoryId.collectAsState(),
            followingAuthors = followingAuthorsState, authorsLoading = followingAuthorsLoadingState,
            authorsError = followingAuthorsErrorState, onExternalWorkClosed = onExternalWorkClosed,
            detail = vm.listingDetail.collectAsState(), detailLoading = vm.listingDetailLoading.collectAsState(),
            detailError = vm.listingDetailError.collectAsState(), externalWorkActive = externalWorkActiveState,
            onOpenCommunity = onReport, bulletsMap = vm.bullets.collectAsState(),
            bulletsLoading = vm.bulletsLoading.collectAsState(), bulletErrors = vm.bulletErrors.collectAsState(),
        )(this)
    }
    // Shown only while a preview page is on top and keyed by listing id; an unknown (null) like or
    // favorite is shown as off.
    AnimatedPageOverlay(previewListing, contentKey = { it.id }) { listing ->
        val reactions = reactionSelection(listing.id, WorkReactionKind.Like) to
            reactionSelection(listing.id, WorkReactionKind.Favorite)
        val listingAuthorProfile = authorFollowMap[listing.authorId]
        // Ownership needs a non-blank current user id, so a logged-out user, whose id is empty,
        // never owns a work.
        val ownWork = currentUserId.isNotBlank() && currentUserId == listing.authorId
        // The follow status for the previewed work's author is loaded again when the author or the
        // login state changes.
        LaunchedEffect(listing.authorId, loggedIn) {
            if (loggedIn) vm.loadAuthorFollow(listing.authorId)
        }
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
            contentColor = Color.White,
        ) {
            HomeStorePageContent(
                listing, (reactions.first == true) to (reactions.second == true), listingAuthorProfile, ownWork, vm,
                onRequestLogin, bottomInset.value, currentUserId, loggedInState, onOpenCommentSheet, workNavigation,
                onExternalWorkClosed, pendingReactionsState, workPlayerStateHolder, draggedDetailListingState,
                detailMediaFullscreenState, externalWorkActiveState,
            )()
        }
    }
    // Keyed by author id, so two works by the same author keep the same author page content.
    AnimatedPageOverlay(authorBackdropListing, contentKey = { it.authorId }) { listing ->
        HomeStoreScreen30(
            authorContent, vm, onRequestLogin, currentUserId, bottomInset, workNavigation, loggedInState,
            onExternalWorkClosed, onMessageAuthor, authorProfileState, currentAuthorAppsState, authorLoadingState,
            authorErrorState, draggedDetailListingState, detailMediaFullscreenState, externalWorkActiveState,
        )(listing)
    }
}
