/*
 * Routes a tapped notification to the screen it names by checking its native flag, path and url in
 * order, then writing the caller's Compose state holders. Work listings and community posts are
 * first fetched or checked through the view model, so a failed lookup leaves navigation state
 * untouched. A comment focus with a freshly incremented request number is published before the
 * view switches. Any failure other than cancellation, and any target that matches no branch, ends
 * in a toast.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun openNotificationDestination(
    target: NotificationDestination,
    appVm: AppViewModel,
    notificationRequest: MutableLongState,
    notificationFocus: MutableState<NotificationCommentFocus?>,
    homeWorkReturn: HomeWorkReturnController,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
    messagesEntryPoint: MutableState<MessagesEntryPoint?>? = null,
    creatorStudioInitialSection: MutableState<CreatorStudioSection>? = null,
    creatorStudioVisible: MutableState<Boolean>? = null,
    communityAuthorId: MutableState<String?>? = null,
) {
    try {
        // The first matching branch wins; the creator branch is the only one that does not require
        // the native flag.
        when {
            target.native && target.path.startsWith("/app/") -> {
                showToast("正在打开作品…")
                val listing = appVm.notificationListing(
                    target.path.removePrefix("/app/")
                )
                val focus = target.comment?.let {
                    // The pre-increment gives each focus a new number, for example 4 becomes 5, so
                    // two taps on the same comment still yield different focus values.
                    NotificationCommentFocus(
                        pageId = listing.id,
                        commentId = it,
                        request = ++notificationRequest.value,
                    )
                }
                // A target without a comment stores null here, clearing any focus left from an
                // earlier notification.
                notificationFocus.value = focus
                if (target.comment != null) {
                    appVm.loadBullets(listing.id, force = true)
                }
                openWorkInHome(
                    returnController = homeWorkReturn,
                    appVm = appVm,
                    tab = tab,
                    tabHistory = tabHistory,
                    discoveryCategoriesVisible = discoveryCategoriesVisible,
                    retainedTabs = retainedTabs,
                    listing = listing,
                    returnTarget = HomeWorkReturnTarget.TabPage(Tab.Messages),
                )
            }
            target.native && target.path.startsWith("/community/") -> {
                val postId = target.path.removePrefix("/community/")
                // If validation throws, the catch below shows its message and neither the focus
                // nor the tab changes.
                appVm.validateNotificationPost(postId)
                notificationFocus.value = target.comment?.let {
                    NotificationCommentFocus(
                        pageId = postId,
                        commentId = it,
                        request = ++notificationRequest.value,
                    )
                }
                appVm.openCommunityPost(postId)
                switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Community)
            }
            target.native && target.path == "/messages" -> {
                // A null or blank conversation id skips opening a conversation, but the entry
                // point is still set.
                target.conversation?.takeIf(String::isNotBlank)
                    ?.let { appVm.openNotificationConversation(it) }
                messagesEntryPoint?.value = MessagesEntryPoint.Conversations
            }
            // A url with a query, such as ending in "?x=1", leaves "x=1" and falls through to the
            // later branches; a url with no '?' yields "".
            target.url.startsWith("https://creator.app.example/") &&
                target.url.substringAfter('?', "").isBlank() &&
                CreatorStudioSection.entries.any { it.route == target.path } -> {
                // The any check above guarantees first finds a section here.
                creatorStudioInitialSection?.value =
                    CreatorStudioSection.entries.first { it.route == target.path }
                creatorStudioVisible?.value = true
            }
            target.native && target.path.startsWith("/profile/") -> {
                communityAuthorId?.value = appVm.notificationAuthorId(
                    target.path.removePrefix("/profile/")
                )
            }
            target.native && target.path == "/profile" -> {
                switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Me)
            }
            else -> showToast("该通知对应页面已失效、过期或暂不可用")
        }
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation reaches the caller instead of becoming a toast.
        throw exception
    } catch (exception: Exception) {
        showToast(exception.message ?: "内容暂时无法打开，请重试")
    }
}
