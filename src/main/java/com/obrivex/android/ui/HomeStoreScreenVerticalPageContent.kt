/*
 * Renders one page of the home store's vertical feed pager. Ad slots get a black column with a
 * dismiss header and the ad's content; work pages get a preview whose reaction, follow, share,
 * report and detail callbacks route to the view model. The class receives the screen's states and
 * callbacks once, and the pager calls invoke for each page index. Whether this page is the
 * settled, non-scrolling, foreground page decides reporting, live polling, prefetching and preview
 * interactivity. A detail drag is shared through three mutable states (surface listing, dragged
 * listing, drag origin) plus detailMotion.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.UserSocialProfile
import kotlin.math.abs

/**
 * State fields are read inside invoke rather than at construction, so each page's composition
 * subscribes to them and recomposes when they change.
 */
internal class HomeStoreScreenVerticalPageContent(
    private val feedPages: List<RecommendationFeedPage>,
    private val adSeconds: Map<String, Int>,
    private val adHandles: Map<String, RecommendationAdHandle?>,
    private val topBarInset: Dp,
    private val bottomInset: Dp,
    private val visibleFeed: List<AppListing>,
    private val visible: Boolean,
    private val feedInteractionEnabled: Boolean,
    private val pagerState: PagerState,
    private val vm: AppViewModel,
    private val loggedInState: State<Boolean>,
    private val foregroundState: State<Boolean>,
    private val currentUserId: String,
    private val commentsOpen: Boolean,
    private val workNavigation: HomeWorkNavigationController,
    private val detailRevealDistancePx: Float,
    private val onOpenDiscover: () -> Unit,
    private val detailSettleDistancePx: Float,
    private val density: Density,
    private val mainPageSwipeEnabled: Boolean,
    private val detailDragAllowed: () -> Boolean,
    private val adActive: Boolean,
    private val adEntries: SnapshotStateList<RecommendationAdEntry>,
    private val pendingReactionsState: State<Map<WorkReactionKey, PendingWorkReaction>>,
    private val listingActionsState: State<Map<String, Pair<Boolean, Boolean>>>,
    private val confirmedReactionsState: State<Map<WorkReactionKey, Boolean>>,
    private val draggedDetailListingState: MutableState<AppListing?>,
    private val accountGenerationState: State<Long>,
    private val authorFollowMapState: State<Map<String, UserSocialProfile>>,
    private val detailMediaFullscreenState: MutableState<Boolean>,
    private val detailMotion: HomeDetailMotion,
    private val detailSurfaceListingState: MutableState<AppListing?>,
    private val detailOpeningDragOriginState: MutableFloatState,
    private val headerOverlay: RecommendationHeaderOverlay?,
    private val detailListing: AppListing?,
    private val playListing: AppListing?,
    private val authorListing: AppListing?,
    private val videoPage: Int?,
    private val nextVideoUrls: List<String>,
    private val onRequestLogin: () -> Unit,
    private val onOpenCommentSheet: (AppListing) -> Unit,
    private val playerState: State<WorkPlayerState?>,
) {
    @Composable
    fun invoke(page: Int) {
        // page must be a valid index into feedPages, since the list lookup throws otherwise.
        val feedPage = feedPages[page]
        val workIndex = feedPage.workIndex
        // Pages without a work index are ad slots.
        if (workIndex == null) {
            // An ad with no countdown entry counts as 0 seconds, so its header shows the swipeable
            // text at once.
            val remaining = adSeconds[feedPage.adToken] ?: 0
            val adHandle = adHandles[feedPage.adToken]
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .padding(top = topBarInset, bottom = bottomInset),
            ) {
                // Dismissing marks only the first entry whose token matches this page's ad token;
                // with no matching entry the tap does nothing.
                AdDismissHeader(
                    onDismiss = {
                        adEntries.firstOrNull { it.token == feedPage.adToken }?.dismissed = true
                    },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    text = if (remaining > 0) "广告 · ${remaining} 秒后可滑动" else "广告 · 可上下滑动",
                )
                // The ad counts as visible only while adActive and the pager is less than one page
                // away, e.g. currentPage 3 with offset 0.4 gives |3 - 4 + 0.4| = 0.6 for page 4
                // (visible) but 1.6 for page 5. A null handle leaves only the header.
                adHandle?.Content(
                    visible = adActive && abs(pagerState.currentPage - page + pagerState.currentPageOffsetFraction) < 1f,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                )
            }
            // Returning here keeps ad pages out of the work path below.
            return@invoke
        }
        // A work index past the end of visibleFeed leaves the page empty instead of throwing.
        val listing = visibleFeed.getOrNull(workIndex) ?: return@invoke
        // Like and favorite states are both resolved from login, pending, listing-action and
        // confirmed maps for this work id.
        val likePending = reactionSelection(
            loggedInState = loggedInState,
            pendingReactionsState = pendingReactionsState,
            listingActionsState = listingActionsState,
            confirmedReactionsState = confirmedReactionsState,
            workId = listing.id,
            kind = WorkReactionKind.Like,
        )
        val favoritePending = reactionSelection(
            loggedInState = loggedInState,
            pendingReactionsState = pendingReactionsState,
            listingActionsState = listingActionsState,
            confirmedReactionsState = confirmedReactionsState,
            workId = listing.id,
            kind = WorkReactionKind.Favorite,
        )
        // settledPage only changes after a scroll ends, so a page passed over mid-fling never
        // counts as settled.
        val isSettledPage = page == pagerState.settledPage
        val currentActionResolved =
            !pagerState.isScrollInProgress && draggedDetailListingState.value == null
        // Actions count as valid only when the feed is visible, the app is in the foreground,
        // interaction is on, this page is settled, no scroll is running and no detail drag holds a
        // listing.
        val actionStateValid = visible && foregroundState.value && feedInteractionEnabled && isSettledPage && currentActionResolved
        val accountGenerationForActions = accountGenerationState.value
        // Keying on validity and account generation reruns the report both when the page becomes
        // valid and when it stops being valid, and again after an account switch.
        LaunchedEffect(listing.id, actionStateValid, accountGenerationForActions) {
            ReportVisibleWorkAction(actionStateValid, vm, listing)()
        }
        // Pairing the work id with the account generation restarts live sync whenever the account
        // changes, even on the same work.
        val liveKey = listing.id to accountGenerationState.value
        // Unlike actionStateValid, live polling does not depend on the foreground state or on
        // scrolling.
        val liveStateValid = visible && feedInteractionEnabled && isSettledPage
        LiveStateSync(key = liveKey, pollingEnabled = liveStateValid) {
            SyncVisibleWorkAction(vm, listing)()
        }
        // settledPage is a key, so every settle anywhere in the pager re-runs this page's prefetch
        // check, not only settles onto this page.
        LaunchedEffect(
            listing.id,
            loggedInState.value,
            accountGenerationState.value,
            visible,
            foregroundState.value,
            feedInteractionEnabled,
            pagerState.settledPage,
        ) {
            prefetchSettledPageActions(
                visible,
                feedInteractionEnabled,
                page,
                pagerState,
                vm,
                listing,
                loggedInState,
                foregroundState,
            )
        }
        val authorProfile = authorFollowMapState.value[listing.authorId]
        // A blank current user id never matches, so logged-out users never see a work as their
        // own.
        val isOwnWork = currentUserId.isNotBlank() && currentUserId == listing.authorId
        val realCommentCount = listing.commentCount
        val detailSwitchGesture = Modifier.fillMaxSize()
        // This gate uses currentPage, which flips mid-scroll, whereas the preview gates below use
        // settledPage.
        val fullscreenGestureAllowed =
            feedInteractionEnabled && !commentsOpen && page == pagerState.currentPage
        val detailTransitionAvailable =
            false
        // Shares openDetailPage with the preview's onOpenDetail, so gesture and tap open the
        // detail the same way.
        val returnFromDetail = {
            openDetailPage(
                workNavigation = workNavigation,
                vm = vm,
                draggedDetailListing = draggedDetailListingState,
                detailMediaFullscreen = detailMediaFullscreenState,
                loggedIn = loggedInState,
                listing = listing,
            )
        }
        // If the detail surface already shows this listing and is displayed, beginDrag gets null
        // and the drag continues from its current state; otherwise it starts from -1f and the
        // detail is loaded. The returned origin is kept for dragDetail.
        val beginDetailDrag = {
            val alreadyOpen = detailSurfaceListingState.value?.id == listing.id && detailMotion.displayed
            detailSurfaceListingState.value = listing
            draggedDetailListingState.value = listing
            detailOpeningDragOriginState.floatValue = detailMotion.beginDrag(if (alreadyOpen) null else -1f)
            if (!alreadyOpen) {
                // Loading only on a fresh open avoids refetching a detail that is already on
                // screen.
                vm.loadListingDetail(listing.id)
            }
            Unit
        }
        // Progress is the origin plus delta over the reveal distance, e.g. origin -1, delta 150
        // px, distance 300 px gives -0.5. The coercion to at least 1 prevents division by zero.
        val dragDetail = { delta: Float ->
            detailMotion.dragTo(
                detailOpeningDragOriginState.floatValue + delta / detailRevealDistancePx.coerceAtLeast(1f),
            )
        }
        // settle(false) runs the callback afterwards, clearing both the dragged and the surface
        // listing so the next drag starts fresh.
        val settleDetail = {
            detailMotion.settle(false) {
                // Clearing the dragged listing also makes currentActionResolved true again,
                // re-enabling action reporting for this page.
                draggedDetailListingState.value = null
                detailSurfaceListingState.value = null
            }
        }
        // The detail open threshold is 78 dp in pixels, e.g. 156 px at density 2.0. The discover
        // swipe threshold reuses the detail settle distance.
        val switchGesture = detailSwitchGesture.homeStoreWorkSwitchGesture(
            enabled = fullscreenGestureAllowed,
            runtimeInteractive = detailTransitionAvailable,
            onOpenDetail = returnFromDetail,
            onStartDetail = beginDetailDrag,
            onProgress = dragDetail,
            onCancelDetail = settleDetail,
            onOpenDiscover = onOpenDiscover,
            discoverThresholdPx = detailSettleDistancePx,
            detailOpenDistancePx = with(density) { 78.dp.toPx() },
            deferDiscoverSwipe = mainPageSwipeEnabled,
            canDragDetail = detailDragAllowed,
        )
        // The gesture modifier wraps the whole preview, so swipes anywhere on the page reach it.
        Box(
            modifier = switchGesture,
            contentAlignment = Alignment.TopStart,
        ) {
            // Tap-to-fullscreen additionally needs no active player and no open detail, play or
            // author listing, beyond the settled, non-scrolling checks that previewInteractive
            // uses.
            homeStoreStorePreviewPage(
                listing = listing.withPendingReactions(pendingReactionsState.value),
                loggedIn = loggedInState.value,
                sessionId = accountGenerationForActions,
                sidePadding = 16.dp,
                commentEnabled = true,
                isOwnWork = isOwnWork,
                onLinkCopied = vm.workShareRecorder(listing.id),
                onRequestLogin = { requestLogin(onRequestLogin, "登录后即可分享") },
                topInset = topBarInset,
                previewInteractive = feedInteractionEnabled &&
                    !pagerState.isScrollInProgress &&
                    page == pagerState.settledPage,
                tapToFullscreenEnabled = page == pagerState.settledPage &&
                    !pagerState.isScrollInProgress &&
                    playerState.value == null &&
                    detailListing == null &&
                    playListing == null &&
                    authorListing == null,
                liked = likePending,
                favorited = favoritePending,
                followed = if (loggedInState.value) authorProfile?.followingByMe else false,
                onLike = {
                    if (currentUserId.isNotBlank() && currentUserId == listing.authorId) {
                        // The own-work guard comes before the login check here, in onDirt and in
                        // onVideoLike; onFavorite only checks login.
                        showToast("创作者不能给自己的作品点评")
                    } else if (!loggedInState.value) {
                        requestLogin(onRequestLogin, "登录后即可点金")
                    } else {
                        // Only failure is reported; success shows no toast.
                        vm.toggleLike(listing.id) { ok, _ ->
                            if (!ok) showToast("点金未能同步，请重试")
                        }
                    }
                },
                onFavorite = {
                    if (!loggedInState.value) {
                        requestLogin(onRequestLogin, "登录后即可收藏")
                    } else {
                        vm.toggleFavorite(listing.id) { ok, _ ->
                            if (!ok) showToast("收藏未能同步，请重试")
                        }
                    }
                },
                onComment = {
                    onOpenCommentSheet(listing)
                },
                onOpenDetail = {
                    openDetailPage(
                        workNavigation = workNavigation,
                        vm = vm,
                        draggedDetailListing = draggedDetailListingState,
                        detailMediaFullscreen = detailMediaFullscreenState,
                        loggedIn = loggedInState,
                        listing = listing,
                    )
                },
                onOpenAuthor = {
                    openAuthorPage(
                        workNavigation = workNavigation,
                        vm = vm,
                        draggedDetailListing = draggedDetailListingState,
                        detailMediaFullscreen = detailMediaFullscreenState,
                        loggedIn = loggedInState,
                        listing = listing,
                    )
                },
                onToggleFollow = {
                    if (!loggedInState.value) {
                        requestLogin(onRequestLogin, "登录后即可关注")
                    } else if (authorProfile == null) {
                        // While the author's follow profile is not yet loaded, a tap only loads
                        // it, and a second tap is needed to toggle.
                        vm.loadAuthorFollow(listing.authorId)
                    } else {
                        // The callback's following flag chooses between the followed and
                        // unfollowed messages.
                        vm.toggleFeedAuthorFollow(listing.authorId) { ok, following ->
                            showToggleResult(
                                vm = vm,
                                onRequestLogin = onRequestLogin,
                                success = ok,
                                active = following,
                                completed = "已关注",
                                cancelled = "已取消关注",
                                failed = "关注操作失败，请稍后重试",
                            )
                        }
                    }
                },
                onPlay = { openRun(workNavigation, vm, listing) },
                onReport = {
                    openReport(
                        vm = vm,
                        onRequestLogin = onRequestLogin,
                        targetType = ContentReportTargetType.WORK,
                        targetId = listing.id,
                        targetLabel = "作品：${listing.title}",
                    )
                },
                headerOverlay = if (visible && foregroundState.value && feedInteractionEnabled) headerOverlay else null,
                onDirt = {
                    if (currentUserId.isNotBlank() && currentUserId == listing.authorId) {
                        showToast("创作者不能给自己的作品点评")
                    } else if (!loggedInState.value) {
                        requestLogin(onRequestLogin, "登录后即可点屎")
                    } else {
                        // Dirt is sent as a vote with the literal kind "DIRT" rather than through
                        // a toggle.
                        vm.voteWork(listing.id, "DIRT") { ok, _ ->
                            if (!ok) showToast("点屎未能同步，请重试")
                        }
                    }
                },
                onVideoLike = {
                    if (currentUserId.isNotBlank() && currentUserId == listing.authorId) {
                        showToast("创作者不能给自己的作品点评")
                    } else if (!loggedInState.value) {
                        requestLogin(onRequestLogin, "登录后即可点金")
                    } else {
                        // The video like calls likeWork, whereas onLike calls toggleLike, even
                        // though both share the same guards and failure message.
                        vm.likeWork(listing.id) { ok, _ ->
                            if (!ok) showToast("点金未能同步，请重试")
                        }
                    }
                },
            )
        }
    }
}
