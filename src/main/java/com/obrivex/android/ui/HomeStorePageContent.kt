/*
 * Renders one store preview page for a work listing and wires each of its user actions to the view
 * model, login prompts, toasts and the shared work navigation. The class is a composable function
 * object: the constructor captures the listing, flags and state holders, and invoke draws the
 * page. Pending reactions are merged into the listing for display, while holders such as loggedIn
 * are read again inside each callback at tap time.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.UserSocialProfile

/**
 * actions holds the liked flag first and the favorited flag second.
 */
class HomeStorePageContent(
    private val listing: AppListing,
    private val actions: Pair<Boolean, Boolean>,
    private val followProfile: UserSocialProfile?,
    private val isOwnApp: Boolean,
    private val vm: AppViewModel,
    private val onRequestLogin: () -> Unit,
    private val bottomInset: Float,
    private val currentUserId: String,
    private val loggedIn: State<Boolean>,
    private val onOpenCommentSheet: (AppListing) -> Unit,
    private val workNavigation: HomeWorkNavigationController,
    private val onExternalWorkClosed: () -> Unit,
    private val pendingReactions: State<Map<WorkReactionKey, PendingWorkReaction>>,
    private val player: State<WorkPlayerState?>,
    private val draggedDetailListing: MutableState<AppListing?>,
    private val detailMediaFullscreen: MutableState<Boolean>,
    private val externalWorkActive: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Merges the pending reactions map into the listing only for what is drawn; the callbacks
        // below take id, title and author from the unmerged listing.
        val displayListing = listing.withPendingReactions(pendingReactions.value)
        // Logged out, followed is false; logged in with no loaded follow profile it is null, so
        // the page gets no follow state until loadAuthorFollow supplies one. Full screen on tap
        // needs a non-blank author who is not the viewer, and sessionId is fixed at 0.
        homeStoreStorePreviewPage(
            listing = displayListing,
            loggedIn = loggedIn.value,
            sessionId = 0L,
            sidePadding = 16.dp,
            // Page motion only matters while no work is playing
            previewInteractive = player.value == null && LocalPageMotionActive.current,
            liked = actions.first,
            favorited = actions.second,
            followed = if (loggedIn.value) (followProfile?.followingByMe) else (false),
            isOwnWork = isOwnApp,
            tapToFullscreenEnabled = listing.authorId.isNotBlank() && !isOwnApp,
            onLinkCopied = vm.workShareRecorder(listing.id),
            onRequestLogin = { requestLogin(onRequestLogin, "登录后即可分享") },
            commentEnabled = true,
            onLike = {
                if (currentUserId.isNotBlank() && currentUserId == listing.authorId) {
                    // The self-rating check runs before the login check, but only when
                    // currentUserId is non-blank: a logged-out viewer with an empty id falls
                    // through to the login prompt instead.
                    showToast("创作者不能给自己的作品点评")
                } else if (!loggedIn.value) {
                    requestLogin(onRequestLogin, "登录后即可点金")
                } else {
                    // Only failure shows a toast and the second callback value is ignored. This
                    // path toggles, whereas onVideoLike below calls likeWork.
                    vm.toggleLike(listing.id) { success, _ ->
                        if (!success) {
                            showToast("点金未能同步，请重试")
                        }
                    }
                }
            },
            onFavorite = {
                if (!loggedIn.value) {
                    requestLogin(onRequestLogin, "登录后即可收藏")
                } else {
                    vm.toggleFavorite(listing.id) { success, _ ->
                        if (!success) {
                            showToast("收藏未能同步，请重试")
                        }
                    }
                }
            },
            onComment = { onOpenCommentSheet(listing) },
            onOpenDetail = {
                openDetailPage(
                    workNavigation,
                    vm,
                    draggedDetailListing,
                    detailMediaFullscreen,
                    loggedIn,
                    listing,
                )
            },
            onOpenAuthor = {
                openAuthorPage(
                    workNavigation,
                    vm,
                    draggedDetailListing,
                    detailMediaFullscreen,
                    loggedIn,
                    listing,
                )
            },
            onToggleFollow = {
                if (!loggedIn.value) {
                    requestLogin(onRequestLogin, "登录后即可关注")
                } else if (followProfile == null) {
                    // Without a loaded profile the tap only starts loadAuthorFollow and does not
                    // toggle, so following needs a second tap once the profile is there.
                    vm.loadAuthorFollow(listing.authorId)
                } else {
                    // showToggleResult gets both outcome flags plus the followed, unfollowed and
                    // failure messages.
                    vm.toggleFeedAuthorFollow(listing.authorId) { success, following ->
                        showToggleResult(
                            vm,
                            onRequestLogin,
                            success,
                            following,
                            "已关注",
                            "已取消关注",
                            "关注操作失败，请稍后重试",
                        )
                    }
                }
            },
            onPlay = { openRun(workNavigation, vm, listing) },
            onReport = {
                openReport(
                    vm,
                    onRequestLogin,
                    ContentReportTargetType.WORK,
                    listing.id,
                    "作品：${listing.title}",
                )
            },
            onBack = {
                closeWorkPage(
                    workNavigation,
                    vm,
                    draggedDetailListing,
                    detailMediaFullscreen,
                    loggedIn,
                    onExternalWorkClosed,
                    externalWorkActive,
                )
            },
            onDirt = {
                if (currentUserId.isNotBlank() && currentUserId == listing.authorId) {
                    showToast("创作者不能给自己的作品点评")
                } else if (!loggedIn.value) {
                    requestLogin(onRequestLogin, "登录后即可点屎")
                } else {
                    // Casts a DIRT vote through voteWork behind the same self and login guards as
                    // onLike.
                    vm.voteWork(listing.id, "DIRT") { success, _ ->
                        if (!success) {
                            showToast("点屎未能同步，请重试")
                        }
                    }
                }
            },
            onVideoLike = {
                if (currentUserId.isNotBlank() && currentUserId == listing.authorId) {
                    showToast("创作者不能给自己的作品点评")
                } else if (!loggedIn.value) {
                    requestLogin(onRequestLogin, "登录后即可点金")
                } else {
                    // Uses likeWork rather than toggleLike, so the video like path does not go
                    // through the toggle call that onLike uses.
                    vm.likeWork(listing.id) { success, _ ->
                        if (!success) {
                            showToast("点金未能同步，请重试")
                        }
                    }
                }
            },
        )
    }
}
