package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.ContentReportTargetType

/**
 * The detail page of one work over the home feed (HomeDetailContent's page): the loaded detail
 * when it is this work's, its reactions and bullet comments, and the screen's work-page actions
 * acting on the holders passed in. An opened detail slides with the detail motion; an external
 * one stays in place.
 */
@Composable
internal fun HomeDetailBody(
    selectedListing: AppListing?,
    contentListing: AppListing,
    detailCloseDistancePx: Float,
    screenWidthPx: Float,
    workNavigation: HomeWorkNavigationController,
    vm: AppViewModel,
    loggedIn: State<Boolean>,
    onExternalWorkClosed: () -> Unit,
    detail: State<AppDetail?>,
    detailLoading: State<Boolean>,
    detailError: State<Boolean>,
    detailMediaFullscreen: MutableState<Boolean>,
    detailMotion: HomeDetailMotion,
    draggedDetailListing: MutableState<AppListing?>,
    externalWorkActive: MutableState<Boolean>,
    externalDetail: AppListing?,
    currentUserId: String?,
    bottomInset: Float,
    onRequestLogin: () -> Unit,
    onOpenCommunity: (String, CommunityPostType?) -> Unit,
    pendingReactions: State<Map<WorkReactionKey, PendingWorkReaction>>,
    listingActions: State<Map<String, Pair<Boolean?, Boolean?>>>,
    confirmedReactions: State<Map<WorkReactionKey, Boolean>>,
    bulletsMap: State<Map<String, List<BulletComment>>>,
    bulletsLoading: State<Set<String>>,
    bulletErrors: State<Map<String, String>>,
) {
    val shown = contentListing
    val ownWork = !currentUserId.isNullOrBlank() && currentUserId == shown.authorId
    val shownDetail = detail.value?.takeIf { it.listing.id == shown.id }
    fun selection(kind: WorkReactionKind) =
        reactionSelection(loggedIn, pendingReactions, listingActions, confirmedReactions, shown.id, kind)
    homeStoreAppDetailPage(
        vm = vm,
        modifier = Modifier.fillMaxSize().graphicsLayer {
            translationX = size.width * (if (externalDetail != null) 0f else detailMotion.fraction)
        },
        listing = shown,
        detail = shownDetail,
        detailLoading = detailLoading.value,
        likeSelected = selection(WorkReactionKind.Like) == true,
        favoriteSelected = selection(WorkReactionKind.Favorite) == true,
        reactionBusy = !loggedIn.value || listingActions.value.containsKey(shown.id),
        bullets = bulletsMap.value[shown.id].orEmpty(),
        bulletsLoading = shown.id in bulletsLoading.value,
        bulletError = bulletErrors.value[shown.id],
        isLoggedIn = loggedIn.value,
        onRequestLoginForComment = { requestLogin(onRequestLogin, "登录后即可评论") },
        onRequestLoginForShare = { requestLogin(onRequestLogin, "登录后即可分享") },
        onRequestLoginForFollow = { requestLogin(onRequestLogin, "登录后即可关注") },
        onShareToCommunity = { type -> onOpenCommunity(shown.id, type) },
        onBack = {
            closeWorkPage(
                workNavigation, vm, draggedDetailListing, detailMediaFullscreen, loggedIn, onExternalWorkClosed,
                externalWorkActive,
            )
        },
        onToggleLike = {
            if (ownWork) {
                showToast("创作者不能给自己的作品点评")
            } else if (!loggedIn.value) {
                requestLogin(onRequestLogin, "登录后即可点金")
            } else {
                vm.toggleLike(shown.id) { ok, _ -> if (!ok) showToast("点金未能同步，请重试") }
            }
        },
        onToggleFavorite = {
            if (!loggedIn.value) {
                requestLogin(onRequestLogin, "登录后即可收藏")
            } else {
                vm.toggleFavorite(shown.id) { ok, _ -> if (!ok) showToast("收藏未能同步，请重试") }
            }
        },
        onLoadBullets = { vm.loadBullets(shown.id) },
        onRefreshBullets = { vm.loadBullets(shown.id, force = true) },
        onSubmitBullet = { content, replyToId, images, mentionedMemberIds, done ->
            if (!loggedIn.value) {
                requestLogin(onRequestLogin, "登录后即可评论")
                done(false, null)
            } else {
                vm.submitBullet(shown.id, content, replyToId, done, images, mentionedMemberIds)
            }
        },
        onDeleteBullet = { bullet, done -> vm.deleteBullet(shown.id, bullet.id, done) },
        bottomInset = bottomInset.dp,
        onOpenAuthor = {
            openAuthorPage(workNavigation, vm, draggedDetailListing, detailMediaFullscreen, loggedIn, shownDetail?.listing ?: shown)
        },
        onOpenRun = { openRun(workNavigation, vm, shownDetail?.listing ?: shown) },
        onFullscreenChanged = { detailMediaFullscreen.value = it },
        showReport = shown.authorId.isNotBlank() && !ownWork,
        onReport = { openReport(vm, onRequestLogin, ContentReportTargetType.WORK, shown.id, "作品：${shown.title}") },
        error = detailError.value,
    )
}
