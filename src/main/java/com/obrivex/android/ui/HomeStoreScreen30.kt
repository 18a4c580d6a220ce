/*
 * Renders an author's profile page for one listing by reading several externally owned Compose
 * states, narrowing them to that listing's author, and handing the results plus a set of callbacks
 * to homeStoreAuthorProfilePage. The class only holds references, so state values are read again
 * on each invocation and recomposition picks up changes. The callbacks route through shared
 * helpers such as closeWorkPage, openDetailPage, openReport and requestLogin, which receive the
 * dragged-detail, fullscreen and external-work states owned elsewhere. The companion action calls
 * back() on the navigation controller, then refreshWorkPage, then hands the author id to the
 * messaging callback, in that order.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.UserSocialProfile

/**
 * Bundles everything the author page needs so invoke(listing) can be called as a composable with
 * one argument; the MutableState parameters are only passed on to navigation helpers, while the
 * State parameters are only read here.
 */
internal class HomeStoreScreen30(
    private val authorContent: PublicAuthorContentState,
    private val vm: AppViewModel,
    private val onRequestLogin: () -> Unit,
    private val currentUserId: String,
    private val bottomInset: Dp,
    private val workNavigation: HomeWorkNavigationController,
    private val loggedInState: State<Boolean>,
    private val onExternalWorkClosed: () -> Unit,
    private val onMessageAuthor: (String) -> Unit,
    private val authorProfileState: State<UserSocialProfile?>,
    private val authorAppsState: State<List<AppListing>>,
    private val authorAppsLoadingState: State<Boolean>,
    private val authorAppsErrorState: State<String?>,
    private val draggedDetailListingState: MutableState<AppListing?>,
    private val detailMediaFullscreenState: MutableState<Boolean>,
    private val externalWorkActiveState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(listing: AppListing) {
            val animatedAuthorContent = rememberMotionValue(authorContent)
            val authorProfile = authorProfileState.value
            // The profile is passed on only when its userId equals the listing's authorId; a
            // profile still loaded for user "a" while the listing's author is "b" becomes null, so
            // a previous author's profile is never shown for this one.
            val animatedAuthorProfile = rememberMotionValue(if (authorProfile?.userId == listing.authorId) authorProfile else null)
            // Keeps only apps by the listing's author, so a list still holding another author's
            // results shows as empty rather than wrong.
            val authorApps = authorAppsState.value.filter { it.authorId == listing.authorId }
            val animatedAuthorApps = rememberMotionValue(authorApps)

            // Stable lambda asking the user to log in
            val onLoginRequired: () -> Unit = { requestLogin(onRequestLogin, "请先登录") }

            // Reading each .value during composition subscribes this composable, so a change to
            // loading, error or login state recomposes the page.
            val authorLoading = authorAppsLoadingState.value
            val authorError = authorAppsErrorState.value
            val loggedInFollow = loggedInState.value
            // A blank current user id never counts as self, even if the listing's authorId is also
            // blank.
            val isSelf = currentUserId.isNotBlank() && currentUserId == listing.authorId

            // Stable lambda for onBackToTab
            val onBackToTab: () -> Unit = {
                closeWorkPage(
                    navigation = workNavigation,
                    vm = vm,
                    draggedDetail = draggedDetailListingState,
                    detailFullscreen = detailMediaFullscreenState,
                    loggedIn = loggedInState,
                    onExternalWorkClosed = onExternalWorkClosed,
                    externalWorkActive = externalWorkActiveState
                )
            }

            // Stable lambda for onToggleFollow; the login state is read when clicked
            val onToggleFollow: () -> Unit = {
                if (!loggedInState.value) {
                    // A logged-out user is sent to login and no follow request is made.
                    requestLogin(onRequestLogin, "登录后即可关注")
                } else {
                    // The callback reports whether the request succeeded and the new following
                    // state; showToggleResult picks among the three message strings from those two
                    // values.
                    vm.toggleAuthorFollow(listing.authorId) { success, following ->
                        showToggleResult(vm, onRequestLogin, success, following, "已关注", "已取消关注", "关注操作失败，请稍后重试")
                    }
                }
            }

            // Stable lambda for onRetry
            val onRetryAuthorApps: () -> Unit = { vm.loadAuthorApps(listing.authorId) }

            // Stable lambda that leaves the work page and opens a conversation with the author
            val onMessageAuthorClick: () -> Unit = HomeStoreScreen30Action(
                workNavigation, onMessageAuthor, listing, vm, draggedDetailListingState, detailMediaFullscreenState, loggedInState,
            )

            // Stable lambda for onReportAuthor
            val onReportAuthor: () -> Unit = {
                val authorProfile = authorProfileState.value?.takeIf { it.userId == listing.authorId }
                val displayName = authorProfile?.nickname?.takeIf { it.isNotBlank() } ?: listing.authorName
                openReport(vm, onRequestLogin, ContentReportTargetType.USER, listing.authorId, "用户：$displayName")
            }

            // Stable lambda for onOpenAuthorService
            val onOpenAuthorService: (AppListing) -> Unit = { authorListing: AppListing -> openDetailPage(workNavigation, vm, draggedDetailListingState, detailMediaFullscreenState, loggedInState, authorListing) }

            // Arguments are positional, so their order must match homeStoreAuthorProfilePage's
            // parameter list; swapping loggedInFollow and isSelf, or two lambdas of the same type,
            // would still compile.
            homeStoreAuthorProfilePage(
                animatedAuthorContent,
                vm,
                onLoginRequired,
                listing,
                animatedAuthorProfile,
                animatedAuthorApps,
                authorLoading,
                authorError,
                loggedInFollow,
                isSelf,
                bottomInset,
                onBackToTab,
                onToggleFollow,
                onRetryAuthorApps,
                onMessageAuthorClick,
                onReportAuthor,
                onOpenAuthorService
            )
    }

    /**
     * invokeAction uses only its parameters, so it runs without a screen instance.
     */
    companion object {
        /** Leaves the work page, then opens a conversation with the listing's author. */
        fun invokeAction(
            navigationController: HomeWorkNavigationController,
            callback: (String) -> Unit,
            listing: AppListing,
            viewModel: AppViewModel,
            draggedDetailListing: MutableState<AppListing?>,
            detailMediaFullscreen: MutableState<Boolean>,
            loggedIn: State<Boolean>,
        ) {
                // back() runs before refreshWorkPage so the refresh sees the navigation state
                // after the work page is left.
                navigationController.back()
                refreshWorkPage(navigationController, viewModel, draggedDetailListing, detailMediaFullscreen, loggedIn)
                // The author id is passed last, after navigation and refresh have already run.
                callback(listing.authorId)
        }
    }
}
