/*
 * Builds the home screen's feed area and what sits on top of it. HomeStoreScreenBoxContent picks
 * one of four views from the feed state: a loading screen, the light browse view, an empty state
 * with a reload button, or the vertical feed. It then draws the header and an animated detail
 * overlay above that view. HomeStoreScreenFeedContent turns the listings and a growing list of
 * recommendation ad slots into pager pages. It places each ready ad after the work the user
 * settled on, once enough works have passed, and it drives video preloading, playback warm-up, ad
 * countdowns that lock swiping, and paging. Almost all state lives in caller-owned State and
 * MutableState holders: the header writes its measured height for the feed to read, and the feed
 * writes paging progress through the holders it passes on.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.UserSocialProfile
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityPostType

/**
 * Returns a composable for the caller to run inside its own BoxWithConstraintsScope, so maxWidth
 * and maxHeight below come from that box. The holders are unwrapped here with by-delegates and the
 * returned lambda closes over those delegates, so every read inside it fetches the holder's
 * current value at that moment rather than a copy taken when this function ran.
 */
@Composable
internal fun HomeStoreScreenFeedContent(
    visible: Boolean,
    feedInteractionEnabled: Boolean,
    density: Density,
    visibleFeed: List<AppListing>,
    detailListing: AppListing?,
    playListing: AppListing?,
    authorListing: AppListing?,
    loggedInState: State<Boolean>,
    foregroundState: State<Boolean>,
    vm: AppViewModel,
    commentsOpen: Boolean,
    showingSelected: Boolean,
    selectedLoadingState: MutableState<Boolean>,
    selectedHasMoreState: MutableState<Boolean>,
    selectedErrorState: MutableState<String?>,
    selectedPageState: MutableIntState,
    showingFollowing: Boolean,
    followingLoadingState: MutableState<Boolean>,
    followingHasMoreState: MutableState<Boolean>,
    followingErrorState: MutableState<String?>,
    followingPageState: MutableIntState,
    modeState: MutableState<HomeFeedMode>,
    selectedFollowingAuthorState: MutableState<UserSocialProfile?>,
    feedTopBarHeightPxState: MutableIntState,
    bottomInset: Dp,
    playerState: State<com.obrivex.android.ui.WorkPlayerState?>,
    draggedDetailListingState: MutableState<AppListing?>,
    accountGenerationState: State<Long>,
    currentUserId: String?,
    workNavigation: HomeWorkNavigationController,
    detailRevealDistancePx: Float,
    onOpenDiscover: () -> Unit,
    detailSettleDistancePx: Float,
    mainPageSwipeEnabled: Boolean,
    detailDragAllowed: () -> Boolean,
    pendingReactionsState: State<Map<WorkReactionKey, PendingWorkReaction>>,
    listingActionsState: State<
        Map<String, Pair<Boolean, Boolean>>
    >,
    confirmedReactionsState: State<Map<WorkReactionKey, Boolean>>,
    authorFollowMapState: State<Map<String, UserSocialProfile>>,
    detailMediaFullscreenState: MutableState<Boolean>,
    detailMotion: HomeDetailMotion,
    detailSurfaceListingState: MutableState<AppListing?>,
    detailOpeningDragOriginState: MutableFloatState,
    headerOverlay: RecommendationHeaderOverlay,
    onRequestLogin: () -> Unit,
    onOpenCommentSheet: (AppListing) -> Unit,
): @Composable BoxWithConstraintsScope.() -> Unit {
    val loggedIn by loggedInState
    val foregroundActive by foregroundState
    // The selected and following paging values are read below only as keys of the paging effect,
    // so a finished load or a change of hasMore restarts that effect; writes go through the
    // holders handed to syncFeedPaging, not through these delegates.
    var selectedLoading by selectedLoadingState
    var selectedHasMore by selectedHasMoreState
    var selectedError by selectedErrorState
    var selectedPage by selectedPageState
    var followingLoading by followingLoadingState
    var followingHasMore by followingHasMoreState
    var followingError by followingErrorState
    var followingPage by followingPageState
    val mode by modeState
    val selectedFollowingAuthor by selectedFollowingAuthorState
    // Written by the header Surface's onSizeChanged in HomeStoreScreenBoxContent.invoke; converted
    // to dp below to size ads and to inset pages under the header.
    val feedTopBarHeightPx by feedTopBarHeightPxState
    val player by playerState
    val draggedDetailListing by draggedDetailListingState
    val accountGeneration by accountGenerationState
    val pendingReactions by pendingReactionsState
    val listingActions by listingActionsState
    val confirmedReactions by confirmedReactionsState
    val authorFollowMap by authorFollowMapState
    return {
        // The whole feed state restarts when the feed mode or the followed author changes.
        key(mode, selectedFollowingAuthor?.userId) {
            // A fresh random value per key instance, kept by remember across recompositions, so ad
            // tokens built from it differ from those of an earlier mode or author and no
            // remembered ad handle carries over after the key changes.
            val recommendationAdFeedSessionToken = remember {
                Random.nextLong().toString()
            }
            // Counts the slots created after the first one; it is incremented before it is used,
            // so token suffixes run 0, then 1, 2 and so on.
            var adRecommendationSlotCounter by remember {
                mutableIntStateOf(0)
            }
            // Starts with one pending slot that has no afterWorkId yet. The placement effect
            // anchors the pending slot and appends the next pending one in the same run, and no
            // slot is ever removed in this function.
            val recommendationAdSlots = remember {
                mutableStateListOf(
                    RecommendationAdEntry("recommend_${recommendationAdFeedSessionToken}_0"),
                )
            }
            // Read on every recomposition: enabled gates both ad loading and whether ready ads
            // receive pages, and minFeedWorksBetweenAds spaces the anchors.
            val feedAdConfig = FeedAds.policy.config
            // All five conditions must hold for ads to load, count foreground time or advance
            // their countdowns, so none of that happens in the Following mode or behind another
            // screen.
            val recommendationAdsActive =
                visible &&
                    foregroundActive &&
                    feedInteractionEnabled &&
                    mode == HomeFeedMode.Recommended &&
                    feedAdConfig.enabled
            FeedAdForegroundTime(
                active = recommendationAdsActive,
            )
            // For example, at density 2.75 a 165 px header becomes 60 dp.
            val feedTopBarHeightDp =
                with(density) {
                    feedTopBarHeightPx.toDp()
                }
            val dismissHeaderHeight = adDismissHeaderHeight()
            // Dismissed slots get no handle, so they fall out of the anchors below because a null
            // handle is never ready. key(slot.token) ties each remembered ad to its token, so
            // appending or dismissing a slot does not hand one slot's remembered ad to another.
            val recommendationAdHandles =
                recommendationAdSlots
                    .filterNot { slot -> slot.dismissed }
                    .associate { slot ->
                        key(slot.token) {
                            // The ad is sized to the space between the top bar and the bottom
                            // inset, less the dismiss header. For example, an 800 dp box with a 56
                            // dp inset, a 60 dp bar and a 40 dp header leaves 644 dp.
                            slot.token to
                                rememberRecommendationAd(
                                    canLoad = recommendationAdsActive,
                                    token = slot.token,
                                    widthDp = maxWidth.value,
                                    heightDp =
                                        (maxHeight -
                                            bottomInset -
                                            feedTopBarHeightDp -
                                            dismissHeaderHeight).value,
                                )
                        }
                    }
            // Anchors store work ids, and the spacing check in the placement effect turns them
            // back into positions with indexOf on this list.
            val workIds = visibleFeed.map { listing -> listing.id }
            // A slot becomes a page only if it has an anchor, ads are enabled and its handle is
            // ready. A dismissed, still-loading or not-yet-anchored slot contributes no page, and
            // turning ads off drops every ad page at the next recomposition.
            val feedPages =
                recommendationFeedPages(
                    workIds = workIds,
                    anchors =
                        recommendationAdSlots
                            .mapNotNull { slot ->
                                val afterWorkId = slot.afterWorkId ?: return@mapNotNull null
                                val handle = recommendationAdHandles[slot.token]
                                if (!feedAdConfig.enabled || handle?.ready != true) {
                                    return@mapNotNull null
                                }
                                slot.token to afterWorkId
                            }.toMap(),
                )
            // pageCount is a lambda, so the pager follows feedPages as ads are inserted or more
            // works arrive without being recreated; this state lives until the key above changes.
            val recommendationPagerState = rememberPagerState(pageCount = { feedPages.size })
            // Given the settled page and the scroll flag. It is disabled whenever a player, a
            // detail, play or author listing, or an in-progress detail drag is present, so no feed
            // video competes with those surfaces.
            val playingRecommendationVideoPage =
                rememberRecommendationVideoPage(
                    page = recommendationPagerState.settledPage,
                    scrolling = recommendationPagerState.isScrollInProgress,
                    enabled =
                        visible &&
                            foregroundActive &&
                            feedInteractionEnabled &&
                            player == null &&
                            detailListing == null &&
                            playListing == null &&
                            authorListing == null &&
                            draggedDetailListing == null,
                )
            // The preview URLs of the two pages after the playing one; playing page 3 looks at
            // pages 4 and 5. An ad page has no workIndex and a page past the end gives null, so
            // the result can hold fewer than two URLs, and it is empty when nothing plays.
            val preloadedRecommendationVideoUrls =
                remember(playingRecommendationVideoPage, visibleFeed, feedPages) {
                    if (playingRecommendationVideoPage == null) {
                        emptyList()
                    } else {
                        ((playingRecommendationVideoPage + 1)..(playingRecommendationVideoPage + 2))
                            .mapNotNull { page ->
                                val workIndex = feedPages.getOrNull(page)?.workIndex
                                val listing = workIndex?.let(visibleFeed::getOrNull)
                                listing
                                    ?.homeStoreFeedPreviewVideo()
                                    ?.url
                            }
                    }
                }
            // One page back and two ahead of currentPage, four pages in all, so warm-up follows a
            // swipe before it settles. Page -1 at the top simply yields null, ad pages are
            // skipped, and distinct collapses pages that refer to the same work and author.
            val recommendationVideoWarmupWorkIds =
                ((recommendationPagerState.currentPage - 1)..(recommendationPagerState.currentPage + 2))
                    .mapNotNull { page ->
                        val workIndex = feedPages.getOrNull(page)?.workIndex
                        val listing = workIndex?.let(visibleFeed::getOrNull) ?: return@mapNotNull null
                        listing.id to listing.authorId
                    }.distinct()
            // Restarts when the window of works, login, account generation or any of the gates
            // changes, and the restart cancels the previous run.
            LaunchedEffect(
                recommendationVideoWarmupWorkIds,
                loggedIn,
                accountGeneration,
                visible,
                foregroundActive,
                feedInteractionEnabled,
            ) {
                // Warm-up runs only for a logged-in, visible, foreground and interactive feed; a
                // work with a null or blank author id is skipped.
                if (!loggedIn || !visible || !foregroundActive || !feedInteractionEnabled) return@LaunchedEffect
                recommendationVideoWarmupWorkIds.forEach { (workId, authorId) ->
                    if (authorId.isNullOrBlank()) return@forEach
                    vm.warmUpWorkPlaybackFromRecommendation(
                        workId = workId,
                        authorId = authorId,
                    )
                }
            }
            // Null when the settled page is a work page or lies outside feedPages.
            val settledAdToken =
                feedPages
                    .getOrNull(recommendationPagerState.settledPage)
                    ?.adToken
            // Keyed per token like the handles, but built over every slot, dismissed ones
            // included. Each timer is told it is visible only while its ad is the settled page,
            // ads are active and no scroll is in progress.
            val recommendationAdAdvanceRemainingMillis =
                recommendationAdSlots.associate { slot ->
                    key(slot.token) {
                        slot.token to
                            rememberAdSwipeSeconds(
                                timer = slot.countdown,
                                visible =
                                    recommendationAdsActive &&
                                        settledAdToken == slot.token &&
                                        !recommendationPagerState.isScrollInProgress,
                            )
                    }
                }
            // True while the settled ad still has time left; a token with no entry counts as 0 and
            // never blocks. This flag switches off user swiping below.
            val settledAdIsWaitingForSwipe =
                recommendationAdsActive &&
                    settledAdToken != null &&
                    (recommendationAdAdvanceRemainingMillis[settledAdToken] ?: 0) > 0
            // Null while an ad page is settled, which stops the placement effect from anchoring an
            // ad after an ad.
            val settledWorkIndex =
                feedPages
                    .getOrNull(recommendationPagerState.settledPage)
                    ?.workIndex
            val currentWorkIndex =
                feedPages
                    .getOrNull(recommendationPagerState.currentPage)
                    ?.workIndex
            // Based on currentPage, so it can change during a swipe before the pager settles, and
            // it is null on an ad page.
            val currentFeedWorkId = currentWorkIndex?.let { workIndex -> visibleFeed.getOrNull(workIndex)?.id }
            // Receives the current work id and is active only while ads are active and no detail
            // listing is being dragged.
            RecommendationPreviewVisibility(
                id = currentFeedWorkId,
                active =
                    recommendationAdsActive &&
                        draggedDetailListing == null,
            )
            // A list in slot order; because it is a key of the effect below, that effect runs
            // again as soon as any ad finishes loading.
            val readyAdTokens =
                recommendationAdSlots
                    .filter { slot -> recommendationAdHandles[slot.token]?.ready == true }
                    .map { slot -> slot.token }
            // Places the pending ad after the work the user settled on. The effect takes the first
            // non-dismissed slot without an anchor, checks that its ad is ready and that enough
            // works have passed since the previous anchor, then anchors it and appends a new
            // pending slot.
            LaunchedEffect(
                readyAdTokens,
                workIds,
                recommendationPagerState.settledPage,
                recommendationPagerState.isScrollInProgress,
                recommendationAdsActive,
                feedAdConfig.minFeedWorksBetweenAds,
            ) {
                // Placement waits for scrolling to end; the settledPage and isScrollInProgress
                // keys restart the effect once it has.
                if (!recommendationAdsActive || recommendationPagerState.isScrollInProgress) {
                    return@LaunchedEffect
                }
                // Settled on an ad page there is no work to anchor after.
                val anchorWorkIndex = settledWorkIndex ?: return@LaunchedEffect
                // Dismissed slots are skipped. If no unanchored slot remains there is nothing to
                // place.
                val pendingSlotIndex =
                    recommendationAdSlots.indexOfFirst { slot -> !slot.dismissed && slot.afterWorkId == null }
                if (pendingSlotIndex < 0) return@LaunchedEffect
                val pendingSlot = recommendationAdSlots[pendingSlotIndex]
                // An ad that has not finished loading is not placed yet; the readyAdTokens key
                // brings the effect back once it is ready.
                if (pendingSlot.token !in readyAdTokens) return@LaunchedEffect
                // Keep the configured number of works between two consecutive ads.
                val previousAnchorWorkIndex =
                    recommendationAdSlots
                        .take(pendingSlotIndex)
                        .lastOrNull { slot -> slot.afterWorkId != null }
                        ?.afterWorkId
                        ?.let { afterWorkId -> workIds.indexOf(afterWorkId) }
                        ?: -1
                // The earlier anchor found above, or -1 if there is none, sets the gap. With
                // minFeedWorksBetweenAds 5 and no earlier anchor, the first ad needs a settle on
                // work index 4 or later. With the previous ad after work 4, the next needs work 9
                // or later. An earlier anchor whose work has left workIds also counts as -1.
                if (anchorWorkIndex - previousAnchorWorkIndex < feedAdConfig.minFeedWorksBetweenAds) {
                    return@LaunchedEffect
                }
                // A settled index beyond workIds ends the run without anchoring.
                val afterWorkId = workIds.getOrNull(anchorWorkIndex) ?: return@LaunchedEffect
                // Anchoring here and appending in the same run keeps exactly one new pending slot
                // ahead. The list change recomposes the feed, so feedPages gains an ad page after
                // this work and the new slot gets its own handle and starts loading.
                pendingSlot.afterWorkId = afterWorkId
                // Incremented before building the token, so the slot appended after _0 gets _1.
                adRecommendationSlotCounter += 1
                recommendationAdSlots.add(
                    RecommendationAdEntry("recommend_${recommendationAdFeedSessionToken}_$adRecommendationSlotCounter"),
                )
            }
            // Blocks user swipes only; scrolls driven through the pager state are not governed by
            // userScrollEnabled.
            val pagerSwipeEnabled =
                feedInteractionEnabled &&
                    !commentsOpen &&
                    !settledAdIsWaitingForSwipe
            // beyondViewportPageCount 1 keeps one neighbour composed on each side. Pages are keyed
            // by ad token or work id, so a page keeps its state when an ad is inserted before it.
            // A work page must carry a workIndex, as the !! requires.
            VerticalPager(
                state = recommendationPagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                userScrollEnabled = pagerSwipeEnabled,
                key = { page ->
                    feedPages[page].adToken ?: visibleFeed[feedPages[page].workIndex!!].id
                },
            ) { index ->
                HomeStoreScreenVerticalPageContent(
                    feedPages = feedPages,
                    adSeconds = recommendationAdAdvanceRemainingMillis,
                    adHandles = recommendationAdHandles,
                    topBarInset = feedTopBarHeightDp,
                    bottomInset = bottomInset,
                    visibleFeed = visibleFeed,
                    visible = visible,
                    feedInteractionEnabled = feedInteractionEnabled,
                    pagerState = recommendationPagerState,
                    vm = vm,
                    loggedInState = loggedInState,
                    foregroundState = foregroundState,
                    currentUserId = currentUserId.orEmpty(),
                    commentsOpen = commentsOpen,
                    workNavigation = workNavigation,
                    detailRevealDistancePx = detailRevealDistancePx,
                    onOpenDiscover = onOpenDiscover,
                    detailSettleDistancePx = detailSettleDistancePx,
                    density = density,
                    mainPageSwipeEnabled = mainPageSwipeEnabled,
                    detailDragAllowed = detailDragAllowed,
                    adActive = recommendationAdsActive,
                    adEntries = recommendationAdSlots,
                    pendingReactionsState = pendingReactionsState,
                    listingActionsState = listingActionsState,
                    confirmedReactionsState = confirmedReactionsState,
                    draggedDetailListingState = draggedDetailListingState,
                    accountGenerationState = accountGenerationState,
                    authorFollowMapState = authorFollowMapState,
                    detailMediaFullscreenState = detailMediaFullscreenState,
                    detailMotion = detailMotion,
                    detailSurfaceListingState = detailSurfaceListingState,
                    detailOpeningDragOriginState = detailOpeningDragOriginState,
                    headerOverlay = headerOverlay,
                    detailListing = detailListing,
                    playListing = playListing,
                    authorListing = authorListing,
                    videoPage = playingRecommendationVideoPage,
                    nextVideoUrls = preloadedRecommendationVideoUrls,
                    onRequestLogin = onRequestLogin,
                    onOpenCommentSheet = onOpenCommentSheet,
                    playerState = playerState,
                ).invoke(index)
            }
            // Asks for the next page once the settled page is among the last two works. For
            // example, with 10 works, settling on work 8 asks for it.
            LaunchedEffect(
                recommendationPagerState.settledPage,
                visibleFeed.size,
                mode,
                followingLoading,
                followingHasMore,
                selectedLoading,
                selectedHasMore,
            ) {
                // The next page of the mode shown is asked for through its page holder; the
                // screen's own load for that page runs on the change.
                syncFeedPaging(
                    visibleFeed, feedPages, recommendationPagerState, showingSelected, showingFollowing, vm,
                    selectedLoadingState, selectedHasMoreState, selectedErrorState, selectedPageState,
                    followingLoadingState, followingHasMoreState, followingErrorState, followingPageState,
                )
            }
        }
    }
}

// Content of the home screen's main BoxWithConstraints: feed, top bar and detail overlay.
internal class HomeStoreScreenBoxContent(
    val density: Density,
    val fullFeedLoading: Boolean,
    val feedInteractionEnabled: Boolean,
    val bottomInset: Dp,
    val showingFollowing: Boolean,
    val visibleFeed: List<AppListing>,
    val externalDetail: AppListing?,
    val feedError: String?,
    val showingSelected: Boolean,
    val useBlackHomeBackground: Boolean,
    val selectedRetry: MutableIntState,
    val followingPage: MutableIntState,
    val followingWorks: MutableState<List<AppListing>>,
    val followingHasMore: MutableState<Boolean>,
    val followingLoading: MutableState<Boolean>,
    val followingError: MutableState<String?>,
    val followingRetry: MutableIntState,
    val vm: AppViewModel,
    val selectedFollowingAuthor: MutableState<UserSocialProfile?>,
    val visible: Boolean,
    val detailListing: AppListing?,
    val playListing: AppListing?,
    val authorListing: AppListing?,
    val loggedIn: State<Boolean>,
    val foreground: State<Boolean>,
    val commentsOpen: Boolean,
    val selectedLoading: MutableState<Boolean>,
    val selectedHasMore: MutableState<Boolean>,
    val selectedError: MutableState<String?>,
    val selectedPage: MutableIntState,
    val mode: MutableState<HomeFeedMode>,
    val feedTopBarHeightPx: MutableIntState,
    val player: State<WorkPlayerState?>,
    val draggedDetailListing: MutableState<AppListing?>,
    val accountGeneration: State<Long>,
    val currentUserId: String?,
    val workNavigation: HomeWorkNavigationController,
    val onOpenDiscover: () -> Unit,
    val mainPageSwipeEnabled: Boolean,
    val detailDragAllowed: () -> Boolean,
    val pendingReactions: State<Map<WorkReactionKey, PendingWorkReaction>>,
    val listingActions: State<Map<String, Pair<Boolean, Boolean>>>,
    val confirmedReactions: State<Map<WorkReactionKey, Boolean>>,
    val authorFollowMap: State<Map<String, UserSocialProfile>>,
    val detailMediaFullscreen: MutableState<Boolean>,
    val detailMotion: HomeDetailMotion,
    val detailSurfaceListing: MutableState<AppListing?>,
    val detailOpeningDragOrigin: MutableFloatState,
    val headerOverlay: RecommendationHeaderOverlay,
    val onRequestLogin: () -> Unit,
    val onOpenCommentSheet: (AppListing) -> Unit,
    val loading: Boolean,
    val onMenu: () -> Unit,
    val onSearch: () -> Unit,
    val inlineComments: RecommendationCommentsState?,
    val authorsRetry: MutableIntState,
    val selectedCategory: State<String?>,
    val followingAuthors: MutableState<List<UserSocialProfile>>,
    val authorsLoading: MutableState<Boolean>,
    val authorsError: MutableState<String?>,
    val onExternalWorkClosed: () -> Unit,
    val detail: State<AppDetail?>,
    val detailLoading: State<Boolean>,
    val detailError: State<Boolean>,
    val externalWorkActive: MutableState<Boolean>,
    val onOpenCommunity: (String, CommunityPostType) -> Unit,
    val bulletsMap: State<Map<String, List<BulletComment>>>,
    val bulletsLoading: State<Set<String>>,
    val bulletErrors: State<Map<String, String>>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
// Implements the composable function type, so an instance can be passed wherever box content is
// expected. Constructor values are fixed per instance, while the State holders stay live. The
// slide distances are fractions of the box width: at 1080 px, detail is 777.6 px, player 302.4 px
// and author 259.2 px.
@Composable
    override fun invoke(scope: BoxWithConstraintsScope): Unit = with(scope) {
        val widthPx = with(density) { maxWidth.toPx() }
        val detailSlide = widthPx * 0.72f
        val playerSlide = widthPx * 0.28f
        val authorSlide = widthPx * 0.24f
        // The branches below run in priority order. The header and overlay after this chain are
        // composed in every branch, so they draw above whichever one ran.
        if (fullFeedLoading) {
            FeedLoadingScreen(videoEnabled = feedInteractionEnabled, bottomPadding = bottomInset, tallTop = showingFollowing)
        } else if (!useBlackHomeBackground) {
            // The category feed with nothing to show is the browse mode (the light background): its own
            // header with the feed switch and search, the category chips and the empty state with a reload.
            HomeBrowseContentComposable(
                vm.categories.collectAsState().value, followingAuthors.value, selectedCategory.value, showingFollowing, loading, feedError, 0f,
                onSearch,
                { following ->
                    if (following && !loggedIn.value) {
                        // A logged-out user asking for Following stays in the current mode and is
                        // sent to log in.
                        requestLogin(onRequestLogin, "登录后即可查看关注作品")
                    } else {
                        // Following is refreshed only when switching into it, not when it is
                        // already shown. The mode change then restarts the feed's keyed state in
                        // HomeStoreScreenFeedContent.
                        if (following && !showingFollowing) refreshFollowing(followingPage, followingWorks, followingHasMore, followingLoading, followingError, followingRetry)
                        mode.value = if (following) HomeFeedMode.Following else HomeFeedMode.Recommended
                    }
                },
                { vm.selectCategory(it) },
                { id -> selectedFollowingAuthor.value = followingAuthors.value.firstOrNull { it.userId == id } },
                { vm.refreshFeed() },
                { vm.loadMoreFeed() },
            )()
        } else if (visibleFeed.isEmpty()) Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(72.dp).clip(AppCorners.card).background(Brush.linearGradient(Brand.gradient)), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.AutoAwesome, null, Modifier.size(38.dp), tint = Color.White)
            }
            // The title is chosen in this order: a feed error, then the selected feed, then a
            // following feed narrowed to one author, then following in general, then the default
            // message.
            Spacer(Modifier.height(16.dp)); Text(if (feedError != null) "作品加载失败" else if (showingSelected) "暂无官方精选作品" else if (showingFollowing && selectedFollowingAuthor.value != null) "这位作者还没有可展示的作品" else if (showingFollowing) "关注列表还没有新作品" else "作品暂时没有加载出来", color = if (useBlackHomeBackground) Color.White else MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // The subtitle is the error text itself, in the error color, when there is one;
            // otherwise it follows the same order as the title.
            Text(feedError ?: if (showingSelected) "可切换到推荐浏览其他作品" else if (showingFollowing && selectedFollowingAuthor.value != null) "换位作者看看，或切回全部作者。" else if (showingFollowing) "关注创作者后，他们的新作品会在这里出现。" else "当前筛选下还没有可体验的作品", color = if (feedError != null) MaterialTheme.colorScheme.error else if (useBlackHomeBackground) Color.White.copy(alpha = 0.72f) else MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            // Reload matches the mode shown. The selected feed is retried by incrementing its
            // counter rather than by a direct load call, following is refreshed in place, and
            // anything else refreshes the main feed.
            Spacer(Modifier.height(16.dp)); GradientButton("重新加载", { if (showingSelected) selectedRetry.intValue = selectedRetry.intValue + 1 else if (showingFollowing) refreshFollowing(followingPage, followingWorks, followingHasMore, followingLoading, followingError, followingRetry) else vm.refreshFeed() }, Modifier.width(160.dp))
        } else BoxWithConstraints(Modifier.fillMaxSize()) {
            // Arguments are positional: detailSlide fills detailRevealDistancePx and playerSlide
            // fills detailSettleDistancePx. The returned lambda is invoked with this inner
            // fill-size box's scope, so the feed measures against it.
            HomeStoreScreenFeedContent(visible, feedInteractionEnabled, density, visibleFeed, detailListing, playListing, authorListing, loggedIn, foreground, vm, commentsOpen, showingSelected, selectedLoading, selectedHasMore, selectedError, selectedPage, showingFollowing, followingLoading, followingHasMore, followingError, followingPage, mode, selectedFollowingAuthor, feedTopBarHeightPx, bottomInset, player, draggedDetailListing, accountGeneration, currentUserId, workNavigation, detailSlide, onOpenDiscover, playerSlide, mainPageSwipeEnabled, detailDragAllowed, pendingReactions, listingActions, confirmedReactions, authorFollowMap, detailMediaFullscreen, detailMotion, detailSurfaceListing, detailOpeningDragOrigin, headerOverlay, onRequestLogin, onOpenCommentSheet)(this)
        }
        // The header is composed only while no player is active and the browse mode is not shown. With a player open,
        // feedTopBarHeightPx is not updated and keeps its last measured height.
        if (player.value == null && useBlackHomeBackground) {
            val headerColor = Color.Transparent
            // onSizeChanged writes the header's height on every size change; the transparent color
            // lets the feed show through beneath the header.
            Surface(Modifier.fillMaxWidth().align(Alignment.TopCenter).onSizeChanged { size -> feedTopBarHeightPx.intValue = size.height }, color = headerColor, tonalElevation = 0.dp, shadowElevation = 0.dp) {
                HomeStoreScreenHeaderContent(loading, feedError, showingFollowing, onMenu, vm, showingSelected, selectedRetry, followingPage, followingWorks, followingHasMore, followingLoading, followingError, followingRetry, onSearch, inlineComments, loggedIn, onRequestLogin, mode, fullFeedLoading, headerOverlay, authorsRetry, selectedFollowingAuthor, selectedCategory, followingAuthors, authorsLoading, authorsError)
            }
        }
        // An external detail wins; otherwise the detail surface shows only while the detail motion is displayed.
        AnimatedPageOverlay(externalDetail ?: detailSurfaceListing.value.takeIf { detailMotion.displayed }, contentKey = { listing -> listing.id }) { shown ->
            HomeDetailContent(detailListing, authorSlide, widthPx, workNavigation, vm, loggedIn, onExternalWorkClosed, detail, detailLoading, detailError, detailMediaFullscreen, detailMotion, draggedDetailListing, externalWorkActive, externalDetail, currentUserId, bottomInset, onRequestLogin, onOpenCommunity, pendingReactions, listingActions, confirmedReactions, bulletsMap, bulletsLoading, bulletErrors)(shown)
        }
    }
}
