package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.UserSocialProfile

/**
 * The home page under HomeStoreScreen: the works of the current feed mode as a vertical pager of
 * full-page previews (a spinner while nothing is shown yet, the empty state otherwise), the feed
 * header with the mode switch and the author filter on top. State lives in HomeStoreScreen; this
 * draws it and reports changes through the callbacks. Reaching the last work asks for the next
 * page of the mode shown.
 */
@Composable
internal fun HomeStoreScreenBody(
    density: Density,
    initialLoading: Boolean,
    mainPageReady: Boolean,
    bottomInset: Dp,
    showingFollowing: Boolean,
    workMetrics: List<AppListing>,
    externalDetail: AppListing?,
    error: String?,
    showingSelected: Boolean,
    immersiveFeed: Boolean,
    loading: Boolean,
    vm: AppViewModel,
    visible: Boolean,
    darkStatusBar: Boolean,
    selectedMode: HomeFeedMode,
    listing: AppListing?,
    listing3: AppListing?,
    listing2: AppListing?,
    controller: HomeWorkNavigationController,
    detailMotion: HomeDetailMotion,
    headerOverlay: RecommendationHeaderOverlay,
    recommendationComments: RecommendationCommentsState?,
    recommendationCommentsExpanded: Boolean,
    onNotificationsClick: () -> Unit,
    onMessagesClick: () -> Unit,
    onSearchClick: () -> Unit,
    onRequestLogin: () -> Unit,
    onExternalWorkClosed: () -> Unit,
    onReport: (String, CommunityPostType) -> Unit,
    onOpenCommentSheet: (AppListing) -> Unit,
    canOpen: () -> Boolean,
    currentUserId: String,
    accountUiGeneration: Long,
    loggedIn: Boolean,
    listingActions: Map<String, Pair<Boolean, Boolean>>,
    pendingWorkReactions: Map<WorkReactionKey, PendingWorkReaction>,
    confirmedChoices: Map<WorkReactionKey, Boolean>,
    authorFollowMap: Map<String, UserSocialProfile>,
    selectedWorksPage: Int,
    selectedRetry: Int,
    selectedLoading: Boolean,
    selectedError: String?,
    selectedHasMore: Boolean,
    followingAuthors: List<UserSocialProfile>,
    followingAuthorsLoading: Boolean,
    followingAuthorsError: String?,
    followingAuthorsRefresh: Int,
    selectedFollowingAuthor: UserSocialProfile?,
    followingWorks: List<AppListing>,
    followingPage: Int,
    followingHasMore: Boolean,
    followingLoading: Boolean,
    followingError: String?,
    followingRetry: Int,
    detailSurfaceListing: AppListing?,
    draggedDetailListing: AppListing?,
    detailDragProgress: Float,
    detailMediaFullscreen: Boolean,
    externalWorkActive: Boolean,
    playerState: WorkPlayerState?,
    foreground: Boolean,
    feedPageIndex: Int,
    listingDetail: AppDetail?,
    listingDetailLoading: Boolean,
    listingDetailError: Boolean,
    selectedCategoryId: String?,
    bullets: Map<String, List<BulletComment>>,
    bulletsLoading: Set<String>,
    bulletErrors: Map<String, String>,
    onFeedModeChange: (HomeFeedMode) -> Unit,
    onSelectedPageChange: (Int) -> Unit,
    onSelectedRetryChange: (Int) -> Unit,
    onSelectedFollowingAuthorChange: (UserSocialProfile?) -> Unit,
    onFollowingAuthorsRefreshChange: (Int) -> Unit,
    onFollowingPageChange: (Int) -> Unit,
    onRefreshFollowing: () -> Unit,
    onDraggedDetailListingChange: (AppListing?) -> Unit,
    onDetailSurfaceListingChange: (AppListing?) -> Unit,
    onDetailDragProgressChange: (Float) -> Unit,
    onDetailMediaFullscreenChange: (Boolean) -> Unit,
    onFeedPageIndexChange: (Int) -> Unit,
    reactionSelection: (String, WorkReactionKind) -> Boolean?,
    onOpenRun: (AppListing) -> Unit,
    onOpenDetail: (AppListing) -> Unit,
    onOpenAuthor: (AppListing) -> Unit,
    onCloseWorkPage: () -> Unit,
    onOpenReport: (ContentReportTargetType, String, String) -> Unit,
    onToggleResult: (Boolean, Boolean, String, String, String) -> Unit,
    onLoginRequired: (String) -> Unit,
) {
    val feedTopBarHeightPx = remember { mutableIntStateOf(0) }
    val topInset = with(density) { feedTopBarHeightPx.intValue.toDp() }
    Box(Modifier.fillMaxSize()) {
        if (initialLoading) {
            FeedLoadingScreen(videoEnabled = visible && foreground, bottomPadding = bottomInset)
        } else if (!immersiveFeed) {
            // The category feed with nothing to show is the browse mode: its own header with the
            // feed switch and search, the category chips and the empty state with a reload.
            HomeBrowseContentComposable(
                vm.categories.collectAsState().value, followingAuthors, selectedCategoryId, showingFollowing, loading, error, 0f,
                onSearchClick,
                { following ->
                    if (following && !loggedIn) {
                        onLoginRequired("登录后即可查看关注作品")
                    } else {
                        if (following && !showingFollowing) onRefreshFollowing()
                        onFeedModeChange(if (following) HomeFeedMode.Following else HomeFeedMode.Recommended)
                    }
                },
                { vm.selectCategory(it) },
                { id -> onSelectedFollowingAuthorChange(followingAuthors.firstOrNull { it.userId == id }) },
                { vm.refreshFeed() },
                { vm.loadMoreFeed() },
            )()
        } else if (workMetrics.isEmpty()) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                // The same title and hint order as the feed's empty state: an error first, then the
                // selected feed, following one author, following, and the category feed.
                Text(
                    if (error != null) "作品加载失败" else if (showingSelected) "暂无官方精选作品" else if (showingFollowing && selectedFollowingAuthor != null) "这位作者还没有可展示的作品" else if (showingFollowing) "关注列表还没有新作品" else "作品暂时没有加载出来",
                    color = if (immersiveFeed) Color.White else MaterialTheme.colorScheme.onBackground,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    error ?: if (showingSelected) "可切换到推荐浏览其他作品" else if (showingFollowing && selectedFollowingAuthor != null) "换位作者看看，或切回全部作者。" else if (showingFollowing) "关注创作者后，他们的新作品会在这里出现。" else "当前筛选下还没有可体验的作品",
                    color = if (error != null) MaterialTheme.colorScheme.error else if (immersiveFeed) Color.White.copy(alpha = 0.72f) else MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(16.dp))
                GradientButton(
                    "重新加载",
                    { if (showingSelected) onSelectedRetryChange(selectedRetry + 1) else if (showingFollowing) onRefreshFollowing() else vm.refreshFeed() },
                    Modifier.width(160.dp),
                )
            }
        } else {
            val pagerState = rememberPagerState(initialPage = feedPageIndex.coerceIn(0, workMetrics.lastIndex)) { workMetrics.size }
            LaunchedEffect(pagerState.settledPage) { onFeedPageIndexChange(pagerState.settledPage) }
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = mainPageReady && !recommendationCommentsExpanded,
                key = { page -> workMetrics[page].id },
            ) { page ->
                val work = workMetrics[page]
                HomeStoreWorkPreview(
                    listing = work, vm = vm, loggedIn = loggedIn, currentUserId = currentUserId, topInset = topInset,
                    liked = reactionSelection(work.id, WorkReactionKind.Like),
                    favorited = reactionSelection(work.id, WorkReactionKind.Favorite),
                    authorProfile = authorFollowMap[work.authorId], sessionId = accountUiGeneration,
                    headerOverlay = headerOverlay.takeIf { visible && foreground },
                    onOpenCommentSheet = onOpenCommentSheet, onOpenRun = onOpenRun, onOpenDetail = onOpenDetail,
                    onOpenAuthor = onOpenAuthor, onOpenReport = onOpenReport, onToggleResult = onToggleResult,
                    onLoginRequired = onLoginRequired, onBack = null,
                )
            }
            // Settling on the last work asks for the next page of the mode shown; the loading flag
            // keeps a second request out while one runs.
            LaunchedEffect(pagerState.settledPage, workMetrics.size, selectedMode, selectedLoading, selectedHasMore, followingLoading, followingHasMore) {
                if (pagerState.settledPage < workMetrics.lastIndex) return@LaunchedEffect
                if (showingFollowing) {
                    if (!followingLoading && followingHasMore) onFollowingPageChange(followingPage + 1)
                } else if (showingSelected) {
                    if (!selectedLoading && selectedHasMore) onSelectedPageChange(selectedWorksPage + 1)
                } else {
                    vm.loadMoreFeed()
                }
            }
        }
        // The header is drawn only while no player is open and the browse mode is not shown, above
        // the feed, and reports its height so the previews start below it.
        if (playerState == null && immersiveFeed) {
            Surface(
                Modifier.fillMaxWidth().align(Alignment.TopCenter).onSizeChanged { feedTopBarHeightPx.intValue = it.height },
                color = Color.Transparent,
                contentColor = Color.White,
            ) {
                MainStoreScaffoldContent(
                    loading = loading, feedError = error, showingSelected = showingSelected,
                    showingFollowing = showingFollowing, onMenuClick = {}, vm = vm,
                    refreshFollowing = onRefreshFollowing, setSelectedRetry = onSelectedRetryChange,
                    selectedRetry = selectedRetry, onSearchClick = onSearchClick,
                    inlineComments = recommendationComments, loggedIn = loggedIn,
                    onRequestProtectedAction = onLoginRequired, setMode = onFeedModeChange,
                    fullFeedLoading = initialLoading, headerOverlay = headerOverlay,
                    selectedCategory = selectedCategoryId, followingAuthors = followingAuthors,
                    selectedFollowingAuthor = selectedFollowingAuthor, authorsLoading = followingAuthorsLoading,
                    authorsError = followingAuthorsError, authorsRetry = followingAuthorsRefresh,
                    setAuthorsRetry = onFollowingAuthorsRefreshChange,
                    setSelectedFollowingAuthor = onSelectedFollowingAuthorChange,
                )
            }
        }
    }
}

/**
 * One work's full-page preview with its actions: reactions, comments, follow, run, report. The
 * author may not vote on their own work; signed out, an action asks for login.
 */
@Composable
private fun HomeStoreWorkPreview(
    listing: AppListing,
    vm: AppViewModel,
    loggedIn: Boolean,
    currentUserId: String,
    topInset: Dp,
    liked: Boolean?,
    favorited: Boolean?,
    authorProfile: UserSocialProfile?,
    sessionId: Long,
    headerOverlay: RecommendationHeaderOverlay?,
    onOpenCommentSheet: (AppListing) -> Unit,
    onOpenRun: (AppListing) -> Unit,
    onOpenDetail: (AppListing) -> Unit,
    onOpenAuthor: (AppListing) -> Unit,
    onOpenReport: (ContentReportTargetType, String, String) -> Unit,
    onToggleResult: (Boolean, Boolean, String, String, String) -> Unit,
    onLoginRequired: (String) -> Unit,
    onBack: (() -> Unit)?,
) {
    val ownWork = currentUserId.isNotBlank() && currentUserId == listing.authorId
    fun vote(loginMessage: String, failure: String, action: ((Boolean, Boolean) -> Unit) -> Unit) {
        if (ownWork) {
            showToast("创作者不能给自己的作品点评")
        } else if (!loggedIn) {
            onLoginRequired(loginMessage)
        } else {
            action { ok, _ -> if (!ok) showToast(failure) }
        }
    }
    homeStoreStorePreviewPage(
        listing = listing,
        loggedIn = loggedIn,
        onLinkCopied = {},
        onRequestLogin = { onLoginRequired("登录后即可分享") },
        sessionId = sessionId,
        sidePadding = 16.dp,
        topInset = topInset,
        liked = liked,
        favorited = favorited,
        followed = if (loggedIn) authorProfile?.followingByMe else false,
        commentEnabled = true,
        isOwnWork = ownWork,
        onLike = { vote("登录后即可点金", "点金未能同步，请重试") { vm.toggleLike(listing.id, it) } },
        onFavorite = {
            if (!loggedIn) {
                onLoginRequired("登录后即可收藏")
            } else {
                vm.toggleFavorite(listing.id) { ok, _ -> if (!ok) showToast("收藏未能同步，请重试") }
            }
        },
        onComment = { onOpenCommentSheet(listing) },
        onOpenDetail = { onOpenDetail(listing) },
        onOpenAuthor = { onOpenAuthor(listing) },
        onToggleFollow = {
            if (listing.authorId.isBlank() || ownWork) {
                Unit
            } else if (!loggedIn) {
                onLoginRequired("登录后即可关注")
            } else if (authorProfile == null) {
                // Without the follow state loaded a tap only loads it.
                vm.loadAuthorFollow(listing.authorId)
            } else {
                vm.toggleFeedAuthorFollow(listing.authorId) { ok, following ->
                    onToggleResult(ok, following, "已关注", "已取消关注", "关注操作失败，请稍后重试")
                }
            }
        },
        onPlay = { onOpenRun(listing) },
        onReport = { onOpenReport(ContentReportTargetType.WORK, listing.id, "作品：${listing.title}") },
        onBack = onBack,
        headerOverlay = headerOverlay,
        onDirt = { vote("登录后即可点屎", "点屎未能同步，请重试") { vm.voteWork(listing.id, "DIRT", onResult = it) } },
        onVideoLike = { vote("登录后即可点金", "点金未能同步，请重试") { vm.likeWork(listing.id, it) } },
    )
}
