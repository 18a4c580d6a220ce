package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType

// HomeStoreScreen's work-page actions in the form its page content calls them: the screen's state
// comes in as its holders, so a page built outside the screen's body acts on the same state.

/** Says why, then asks for login. */
internal fun requestLogin(onRequestLogin: () -> Unit, message: String) {
    showToast(message)
    onRequestLogin()
}

/** A finished toggle's toast; a failure after the session ended asks for login again. */
internal fun showToggleResult(
    vm: AppViewModel,
    onRequestLogin: () -> Unit,
    success: Boolean,
    active: Boolean,
    completed: String,
    cancelled: String,
    failed: String,
) {
    if (success) {
        showToast(if (active) completed else cancelled)
    } else if (!vm.loggedIn.value) {
        requestLogin(onRequestLogin, "登录状态已失效，请重新登录")
    } else {
        showToast(failed)
    }
}

/** Resets drag and fullscreen, then reloads what the page now current shows. */
internal fun refreshWorkPage(
    workNavigation: HomeWorkNavigationController,
    vm: AppViewModel,
    draggedDetailListing: MutableState<AppListing?>,
    detailMediaFullscreen: MutableState<Boolean>,
    loggedIn: State<Boolean>,
) {
    draggedDetailListing.value = null
    detailMediaFullscreen.value = false
    when (val page = workNavigation.current.value) {
        is HomeWorkPage.Detail -> vm.loadListingDetail(page.listing.id)
        is HomeWorkPage.Author -> {
            vm.clearListingDetail()
            vm.loadAuthorApps(page.listing.authorId)
        }
        is HomeWorkPage.Preview -> {
            vm.clearListingDetail()
            if (loggedIn.value) vm.loadMyActions(page.listing.id)
        }
        null -> vm.clearListingDetail()
    }
}

internal fun openDetailPage(
    workNavigation: HomeWorkNavigationController,
    vm: AppViewModel,
    draggedDetailListing: MutableState<AppListing?>,
    detailMediaFullscreen: MutableState<Boolean>,
    loggedIn: State<Boolean>,
    listing: AppListing,
) {
    if (workNavigation.openDetail(listing)) refreshWorkPage(workNavigation, vm, draggedDetailListing, detailMediaFullscreen, loggedIn)
}

internal fun openAuthorPage(
    workNavigation: HomeWorkNavigationController,
    vm: AppViewModel,
    draggedDetailListing: MutableState<AppListing?>,
    detailMediaFullscreen: MutableState<Boolean>,
    loggedIn: State<Boolean>,
    listing: AppListing,
) {
    if (workNavigation.openAuthor(listing)) refreshWorkPage(workNavigation, vm, draggedDetailListing, detailMediaFullscreen, loggedIn)
}

/** Goes back one work page; leaving the last page of an externally opened work tells the host once. */
internal fun closeWorkPage(
    navigation: HomeWorkNavigationController,
    vm: AppViewModel,
    draggedDetail: MutableState<AppListing?>,
    detailFullscreen: MutableState<Boolean>,
    loggedIn: State<Boolean>,
    onExternalWorkClosed: () -> Unit,
    externalWorkActive: MutableState<Boolean>,
) {
    val previous = navigation.back()
    refreshWorkPage(navigation, vm, draggedDetail, detailFullscreen, loggedIn)
    if (previous == null && externalWorkActive.value) {
        externalWorkActive.value = false
        onExternalWorkClosed()
    }
}

/** A work that runs here opens in the player (unless a local preview is active), otherwise its detail page. */
internal fun openRun(workNavigation: HomeWorkNavigationController, vm: AppViewModel, listing: AppListing) {
    if (listing.supportsMobileRuntime() && listing.playUrl.isNotBlank()) {
        if (!vm.localPreviewContentActive) vm.workPlayer.open(WorkPlayRequest.fromListing(listing))
    } else if (workNavigation.openDetail(listing)) {
        vm.loadListingDetail(listing.id)
    }
}

/** Opens the content report; a blank target only shows a toast, and a report that needs login asks for it. */
internal fun openReport(
    vm: AppViewModel,
    onRequestLogin: () -> Unit,
    targetType: ContentReportTargetType,
    targetId: String,
    targetLabel: String,
) {
    if (targetId.isBlank()) {
        showToast("举报目标暂不可用")
        return
    }
    val opened = vm.openContentReport(
        ContentReportTarget(type = targetType, id = targetId, displayTitle = targetLabel.ifBlank { targetType.displayName }),
    )
    if (!opened) requestLogin(onRequestLogin, "登录后即可举报")
}

/** The listing with the counts of its in-flight like and favourite toggles. */
internal fun AppListing.withPendingReactions(pending: Map<WorkReactionKey, PendingWorkReaction>): AppListing = copy(
    likes = pending[WorkReactionKey(id, WorkReactionKind.Like)]?.displayCount ?: likes,
    favorites = pending[WorkReactionKey(id, WorkReactionKind.Favorite)]?.displayCount ?: favorites,
)

/**
 * A work's like or favourite as the page shows it: signed out always false, otherwise an in-flight
 * toggle's desired value, then the loaded action pair (first Like, second Favorite), then the
 * confirmed choice; null while nothing is known.
 */
internal fun reactionSelection(
    loggedInState: State<Boolean>,
    pendingReactionsState: State<Map<WorkReactionKey, PendingWorkReaction>>,
    listingActionsState: State<Map<String, Pair<Boolean, Boolean>>>,
    confirmedReactionsState: State<Map<WorkReactionKey, Boolean>>,
    workId: String,
    kind: WorkReactionKind,
): Boolean? {
    if (!loggedInState.value) return false
    pendingReactionsState.value[WorkReactionKey(workId, kind)]?.desired?.let { return it }
    listingActionsState.value[workId]?.let { actions ->
        return if (kind == WorkReactionKind.Like) actions.first else actions.second
    }
    return confirmedReactionsState.value[WorkReactionKey(workId, kind)]
}
