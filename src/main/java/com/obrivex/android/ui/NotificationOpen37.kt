/*
 * Opens the content a notification points to, as a suspending callback given a coroutine scope.
 * The path prefix picks the branch: "/app/" loads a listing by its slug and opens it in the home
 * work view, returning to the Me tab; "/community/" opens the post and switches to the Community
 * tab. When the notification names a comment, a focus record is set first so the opened screen can
 * find that comment. Any other path, or any failure except cancellation, ends in a toast.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

private class NotificationOpen37(
    private val target: NotificationDestination,
    private val appVm: AppViewModel,
    private val notificationRequest: MutableLongState,
    private val notificationFocus: MutableState<NotificationCommentFocus?>,
    private val homeWorkReturn: HomeWorkReturnController,
    private val tab: MutableState<Tab>,
    private val tabHistory: MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val retainedTabs: MutableState<Set<Tab>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            when {
                target.path.startsWith("/app/") -> {
                    val slug = target.path.removePrefix("/app/")
                    val listing = appVm.notificationListing(slug)
                    notificationFocus.value = target.comment?.let {
                        // The pre-increment gives each focus a new request number (4 becomes 5),
                        // so opening the same comment twice still counts as a fresh request.
                        NotificationCommentFocus(listing.id, it, ++notificationRequest.longValue)
                    }
                    if (target.comment != null) appVm.loadBullets(listing.id, force = true)
                    openWorkInHome(
                        returnController = homeWorkReturn,
                        appVm = appVm,
                        tab = tab,
                        tabHistory = tabHistory,
                        discoveryCategoriesVisible = discoveryCategoriesVisible,
                        retainedTabs = retainedTabs,
                        listing = listing,
                        returnTarget = HomeWorkReturnTarget.TabPage(Tab.Me),
                    )
                }
                target.path.startsWith("/community/") -> {
                    val postId = target.path.removePrefix("/community/")
                    notificationFocus.value = target.comment?.let {
                        NotificationCommentFocus(postId, it, ++notificationRequest.longValue)
                    }
                    appVm.openCommunityPost(postId)
                    switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Community)
                }
                else -> showToast("内容暂时无法打开")
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of being shown as a
            // failed open.
            throw error
        } catch (error: Exception) {
            showToast("内容暂时无法打开，请稍后重试")
        }
    }
}
