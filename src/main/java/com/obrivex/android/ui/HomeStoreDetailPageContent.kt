/*
 * Renders the store detail page for one listing inside a swipe-back container and connects its
 * actions to the view model. The outer Box carries a horizontal swipe gesture that reports pixel
 * offsets to detailMotion as a fraction of screen width, closes the work page once the close
 * distance is reached, and settles the motion when the drag is cancelled. The inner Box reads
 * detailMotion.fraction to slide the page and deepen its shadow. Per-listing reaction, bullet and
 * loading state is looked up by listing id in shared maps and passed to homeStoreAppDetailPage
 * along with callbacks. Like, favorite and comment callbacks check login first and show a toast
 * when a sync fails.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.ContentReportTargetType

/**
 * The states are read through .value inside the body and the lambdas, so both recomposition and
 * later callbacks see current values. listing is this page's own work, while detailListing is
 * whichever listing is the active detail, and the two are compared by id.
 */
@Composable
internal fun HomeStoreDetailPageContent(
    detailListing: AppListing?,
    listing: AppListing,
    detailCloseDistancePx: Float,
    screenWidthPx: Float,
    workNavigation: HomeWorkNavigationController,
    vm: AppViewModel,
    loggedInState: State<Boolean>,
    onExternalWorkClosed: () -> Unit,
    detailState: State<AppDetail?>,
    detailLoadingState: State<Boolean>,
    detailErrorState: State<Boolean>,
    detailMediaFullscreenState: MutableState<Boolean>,
    detailMotion: HomeDetailMotion,
    draggedDetailListingState: MutableState<AppListing?>,
    externalWorkActiveState: MutableState<Boolean>,
    externalDetail: AppListing?,
    currentUserId: String,
    bottomInset: Dp,
    onRequestLogin: () -> Unit,
    onOpenCommunity: (String, CommunityPostType) -> Unit,
    pendingReactionsState: State<Map<WorkReactionKey, PendingWorkReaction>>,
    listingActionsState: State<Map<String, Pair<Boolean, Boolean>>>,
    confirmedReactionsState: State<Map<WorkReactionKey, Boolean>>,
    bulletsMapState: State<Map<String, List<BulletComment>>>,
    bulletsLoadingState: State<Set<String>>,
    bulletErrorsState: State<Map<String, String>>
) {
    // Only use the loaded detail when it belongs to this listing.
    val storeDetail = detailState.value?.takeIf { it.listing.id == listing.id }
    val storeDetailVisible = rememberMotionValue(storeDetail)
    val storeDetailLoading = rememberMotionValue(detailLoadingState.value)
    val storeDetailError = rememberMotionValue(detailErrorState.value)
    // The swipe gesture is enabled only when three things hold: this page's listing is the active
    // detail, page motion is active, and media is not fullscreen. While media is fullscreen, a
    // horizontal drag cannot close the page.
    val storePageActive = (detailListing?.id == listing.id) &&
        LocalPageMotionActive.current &&
        !detailMediaFullscreenState.value
    // closeWorkPage is given the same arguments as the onBack callback below, so a completed swipe
    // and the back action close the page the same way.
    val detailSwipeModifier = Modifier
        .fillMaxSize()
        .homeStoreDetailSwipeBackGesture(
            enabled = storePageActive,
            closeDistancePx = detailCloseDistancePx,
            onOffset = { fraction ->
                detailMotion.dragTo(fraction / screenWidthPx.coerceAtLeast(1f))
            },
            onClose = {
                closeWorkPage(
                    navigation = workNavigation,
                    vm = vm,
                    draggedDetail = draggedDetailListingState,
                    detailFullscreen = detailMediaFullscreenState,
                    loggedIn = loggedInState,
                    onExternalWorkClosed = onExternalWorkClosed,
                    externalWorkActive = externalWorkActiveState
                )
            },
            onStart = {
                detailMotion.beginDrag() * screenWidthPx
            },
            onCancel = {
                detailMotion.settle(workNavigation.currentPage is HomeWorkPage.Detail)
            }
        )
    Box(modifier = detailSwipeModifier) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // External details are not moved by the swipe-back motion.
                    val progress = if (externalDetail != null) 0f else detailMotion.fraction
                    // The page follows the finger across the screen. At progress 0.5 on a 1080 px
                    // screen it is shifted 540 px to the right.
                    translationX = screenWidthPx * progress
                    val shadowFactor = 1f + progress
                    // The shadow grows with progress: 18 at rest and 27 at progress 0.5. Clipping
                    // is off so the shadow can draw outside the bounds.
                    shadowElevation = 18f * shadowFactor
                    clip = false
                }
        ) {
                // Uses the motion-wrapped detail rather than storeDetail directly. The raw value
                // is already null whenever the loaded detail belongs to another listing.
                val detail = storeDetailVisible
                // Comparing with == true turns a null selection into false, so the page only ever
                // receives a plain boolean.
                val likeSelectionState = reactionSelection(
                    loggedInState = loggedInState,
                    pendingReactionsState = pendingReactionsState,
                    listingActionsState = listingActionsState,
                    confirmedReactionsState = confirmedReactionsState,
                    workId = listing.id,
                    kind = WorkReactionKind.Like
                ) == true
                val favoriteSelectionState = reactionSelection(
                    loggedInState = loggedInState,
                    pendingReactionsState = pendingReactionsState,
                    listingActionsState = listingActionsState,
                    confirmedReactionsState = confirmedReactionsState,
                    workId = listing.id,
                    kind = WorkReactionKind.Favorite
                ) == true
                // Reactions count as busy while logged out or while listingActionsState has an
                // entry for this listing id, which blocks repeat taps until that entry is gone.
                val likeBusy = !loggedInState.value ||
                    listingActionsState.value.containsKey(listing.id)
                // A listing with no entry in the bullets map gets an empty list, so the page never
                // sees null comments.
                val bullets = bulletsMapState.value[listing.id].orEmpty()
                val bulletsLoading = bulletsLoadingState.value.contains(listing.id)
                val bulletsError = bulletErrorsState.value[listing.id]
                // Both the listing and the copied detail have pending reactions overlaid, so
                // counts update before the server confirms. The author and run openers use the
                // loaded detail's listing when its id matches and fall back to listing otherwise.
                // Reporting is offered only when the author id is not blank and differs from the
                // current user.
                homeStoreAppDetailPage(
                    vm = vm,
                    modifier = Modifier.fillMaxSize(),
                    listing = listing.withPendingReactions(pendingReactionsState.value),
                    detail = detail?.copy(listing = detail.listing.withPendingReactions(pendingReactionsState.value)),
                    detailLoading = storeDetailLoading,
                    likeSelected = likeSelectionState,
                    favoriteSelected = favoriteSelectionState,
                    reactionBusy = likeBusy,
                    bullets = bullets,
                    bulletsLoading = bulletsLoading,
                    bulletError = bulletsError,
                    isLoggedIn = loggedInState.value,
                    onRequestLoginForComment = { requestLogin(onRequestLogin, "登录后即可评论") },
                    onRequestLoginForShare = { requestLogin(onRequestLogin, "登录后即可分享") },
                    onRequestLoginForFollow = { requestLogin(onRequestLogin, "登录后即可关注") },
                    onShareToCommunity = { type -> onOpenCommunity(listing.id, type) },
                    onBack = {
                        closeWorkPage(
                            navigation = workNavigation,
                            vm = vm,
                            draggedDetail = draggedDetailListingState,
                            detailFullscreen = detailMediaFullscreenState,
                            loggedIn = loggedInState,
                            onExternalWorkClosed = onExternalWorkClosed,
                            externalWorkActive = externalWorkActiveState
                        )
                    },
                    onToggleLike = {
                        if (currentUserId.isNotBlank() && currentUserId == listing.authorId) {
                            // The self-reaction check comes before the login check. A blank
                            // currentUserId skips it, so a logged-out user reaches the login
                            // prompt instead.
                            showToast("创作者不能给自己的作品点评")
                            return@homeStoreAppDetailPage
                        }
                        if (!loggedInState.value) {
                            // Logged-out users are sent to login and the handler returns early, so
                            // vm.toggleLike is never called without a session.
                            requestLogin(onRequestLogin, "登录后即可点金")
                            return@homeStoreAppDetailPage
                        }
                        vm.toggleLike(listing.id) { success, _ ->
                            if (!success) {
                                // Only a failed sync produces feedback here. Success is silent and
                                // the second callback argument is ignored.
                                showToast("点金未能同步，请重试")
                            }
                        }
                    },
                    onToggleFavorite = {
                        if (!loggedInState.value) {
                            // Unlike the like handler, favorites check only login, with no author
                            // comparison.
                            requestLogin(onRequestLogin, "登录后即可收藏")
                            return@homeStoreAppDetailPage
                        }
                        vm.toggleFavorite(listing.id) { success, _ ->
                            if (!success) {
                                showToast("收藏未能同步，请重试")
                            }
                        }
                    },
                    onLoadBullets = { vm.loadBullets(listing.id) },
                    onRefreshBullets = { vm.loadBullets(listing.id, force = true) },
                    onSubmitBullet = { content, replyToId, images, mentionedMemberIds, done ->
                        if (!loggedInState.value) {
                            // done(false, null) is still called on the logged-out path, so the
                            // caller's submit flow always receives a completion.
                            requestLogin(onRequestLogin, "登录后即可评论")
                            done(false, null)
                        } else {
                            // done is passed straight through to the view model, which then owns
                            // completing the submit. The images and mentioned member ids are
                            // forwarded unchanged.
                            vm.submitBullet(listing.id, content, replyToId, done, images, mentionedMemberIds)
                        }
                    },
                    onDeleteBullet = { bullet, done -> vm.deleteBullet(listing.id, bullet.id, done) },
                    bottomInset = bottomInset,
                    onOpenAuthor = {
                        openAuthorPage(
                            workNavigation = workNavigation,
                            vm = vm,
                            draggedDetailListing = draggedDetailListingState,
                            detailMediaFullscreen = detailMediaFullscreenState,
                            loggedIn = loggedInState,
                            listing = detailState.value?.listing?.takeIf { it.id == listing.id } ?: listing
                        )
                    },
                    onOpenRun = {
                        openRun(
                            workNavigation = workNavigation,
                            vm = vm,
                            listing = detailState.value?.listing?.takeIf { it.id == listing.id } ?: listing
                        )
                    },
                    onFullscreenChanged = { fullscreen ->
                        detailMediaFullscreenState.value = fullscreen
                    },
                    showReport = listing.authorId.isNotBlank() && listing.authorId != currentUserId,
                    onReport = {
                        openReport(
                            vm = vm,
                            onRequestLogin = onRequestLogin,
                            targetType = ContentReportTargetType.WORK,
                            targetId = listing.id,
                            targetLabel = "作品：${listing.title}"
                        )
                    },
                    error = storeDetailError
                )
        }
    }
}
