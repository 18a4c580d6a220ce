/*
 * Builds the renderer that a pager calls once per page, with that page's listing. Each call wraps
 * HomeStoreDetailPageContent in PageMotionContent. A page is marked active only when its listing
 * id equals the current detail listing's id. Every constructor value is passed on unchanged except
 * currentUserId, which becomes an empty string when null. The State and MutableState holders are
 * shared by all pages built from one instance, so a write to one, such as the fullscreen flag or
 * the dragged listing, is seen by every page.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityPostType

/**
 * Adapts detail rendering to a composable function of one listing, so a pager can call it once per
 * page. State holders are passed through to HomeStoreDetailPageContent as they are, not read here, so their
 * values are read inside the body instead.
 */
internal class HomeDetailContent(
    private val detailListing: AppListing?,
    private val detailCloseDistancePx: Float,
    private val screenWidthPx: Float,
    private val workNavigation: HomeWorkNavigationController,
    private val vm: AppViewModel,
    private val loggedIn: State<Boolean>,
    private val onExternalWorkClosed: () -> Unit,
    private val detail: State<AppDetail?>,
    private val detailLoading: State<Boolean>,
    private val detailError: State<Boolean>,
    private val detailMediaFullscreen: MutableState<Boolean>,
    private val detailMotion: HomeDetailMotion,
    private val draggedDetailListing: MutableState<AppListing?>,
    private val externalWorkActive: MutableState<Boolean>,
    private val externalDetail: AppListing?,
    private val currentUserId: String?,
    private val bottomInset: Dp,
    private val onRequestLogin: () -> Unit,
    private val onOpenCommunity: (String, CommunityPostType) -> Unit,
    private val pendingReactions: State<Map<WorkReactionKey, PendingWorkReaction>>,
    private val listingActions: State<Map<String, Pair<Boolean, Boolean>>>,
    private val confirmedReactions: State<Map<WorkReactionKey, Boolean>>,
    private val bulletsMap: State<Map<String, List<BulletComment>>>,
    private val bulletsLoading: State<Set<String>>,
    private val bulletErrors: State<Map<String, String>>
) : @Composable (AppListing) -> Unit {
    /**
     * Marking invoke as composable lets the instance be called during composition. A pager can
     * then take the object anywhere it expects a composable lambda of one listing.
     */
    @Composable
    override fun invoke(listing: AppListing) {
        // For example, if detailListing has id "a", the page for listing "a" gets active = true
        // and the page for "b" gets false. The content lambda receives both detailListing and the
        // page's own listing, so the body can tell the open page from its neighbours.
        PageMotionContent(
            active = detailListing?.id == listing.id,
            content = {
            HomeStoreDetailPageContent(
                detailListing = detailListing,
                listing = listing,
                detailCloseDistancePx = detailCloseDistancePx,
                screenWidthPx = screenWidthPx,
                workNavigation = workNavigation,
                vm = vm,
                loggedInState = loggedIn,
                onExternalWorkClosed = onExternalWorkClosed,
                detailState = detail,
                detailLoadingState = detailLoading,
                detailErrorState = detailError,
                detailMediaFullscreenState = detailMediaFullscreen,
                detailMotion = detailMotion,
                draggedDetailListingState = draggedDetailListing,
                externalWorkActiveState = externalWorkActive,
                externalDetail = externalDetail,
                currentUserId = currentUserId.orEmpty(),
                bottomInset = bottomInset,
                onRequestLogin = onRequestLogin,
                onOpenCommunity = onOpenCommunity,
                pendingReactionsState = pendingReactions,
                listingActionsState = listingActions,
                confirmedReactionsState = confirmedReactions,
                bulletsMapState = bulletsMap,
                bulletsLoadingState = bulletsLoading,
                bulletErrorsState = bulletErrors
            )
        }
        )
    }
}
