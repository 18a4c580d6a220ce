package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.DirectChatTarget

// Home store page content inside the main scaffold, wired to the scaffold's navigation state.
internal class HomeStoreContent(
    private val appVm: AppViewModel,
    private val directChatTarget: State<DirectChatTarget?>,
    private val messageCategoryEntry: MutableState<String?>,
    private val messageAccessAllowed: Boolean,
    private val loginVisible: MutableState<Boolean>,
    private val homeWorkReturn: HomeWorkReturnController,
    private val homeCommentListing: MutableState<AppListing?>,
    private val commentsFullscreen: MutableState<Boolean>,
    private val visible: Boolean,
    private val mainSwipeEnabled: Boolean,
    private val sideMenuVisible: MutableState<Boolean>,
    private val searchVisible: MutableState<Boolean>,
    private val messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val tabHistory: MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val retainedTabs: MutableState<Set<Tab>>,
    private val pendingMessageAuthorId: MutableState<String?>,
    private val homeFullscreen: MutableState<Boolean>,
    private val returningToActivities: MutableState<Boolean>,
    private val activitiesVisible: MutableState<Boolean>,
    private val notificationFocus: MutableState<NotificationCommentFocus?>,
    private val communityAuthorId: MutableState<String?>,
    private val creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    private val creatorStudioVisible: MutableState<Boolean>,
    private val homeDarkStatusBar: MutableState<Boolean>,
    private val homeMainPageVisible: MutableState<Boolean>,
    private val pageSwipe: MainPageSwipeState
) {
    // Calling the instance renders the page. Every callback writes into the shared states given to
    // the constructor rather than keeping its own, so the scaffold sees each change.
    @Composable
    operator fun invoke() {
        // Opening a community records the
        // work and section on the view model before switching to the Community tab, so that
        // selection is already set when the tab shows. Leaving the home page also closes its
        // comments, so they never stay open over another page. A work may open only
        // while no page-swipe preview is active.
        HomeStoreScreen(
            vm = appVm,
            modifier = Modifier.fillMaxSize(),
            onSearchClick = { searchVisible.value = true },
            onRequestLogin = { requestLoginInPlace(pendingMessageAuthorId, returnToMessagesAfterLogin, loginVisible) },
            onFullscreenChanged = { homeFullscreen.value = it },
            onExternalWorkClosed = {
                RestoreHomeWorkReturnTarget(
                    homeWorkReturn,
                    messageAccessAllowed,
                    returningToActivities,
                    activitiesVisible,
                    notificationFocus,
                    appVm,
                    discoveryCategoriesVisible,
                    tab,
                    retainedTabs,
                    communityAuthorId,
                    creatorStudioInitialSection,
                    creatorStudioVisible
                )()
            },
            onReport = { workId, section ->
                appVm.selectWorkCommunity(workId, section)
                selectTab(
                    appVm = appVm,
                    messageAccessAllowed = messageAccessAllowed,
                    directChatTarget = directChatTarget,
                    messagesEntryPoint = messagesEntryPoint,
                    messageCategoryEntry = messageCategoryEntry,
                    returnToMessagesAfterLogin = returnToMessagesAfterLogin,
                    loginVisible = loginVisible,
                    tab = tab,
                    tabHistory = tabHistory,
                    discoveryCategoriesVisible = discoveryCategoriesVisible,
                    retainedTabs = retainedTabs,
                    target = Tab.Community
                )
            },
            onOpenCommentSheet = { listing ->
                // Tapping the listing whose comments are already open closes them.
                if (homeCommentListing.value?.id == listing.id) {
                    // Listings are matched by id, so a different instance of the same listing
                    // still toggles the comments closed.
                    dismissHomeComments(homeCommentListing, commentsFullscreen)
                } else {
                    // A newly opened listing starts with its comments out of fullscreen, even if
                    // the previous listing's comments were fullscreen.
                    commentsFullscreen.value = false
                    homeCommentListing.value = listing
                    // Bullets load each time a different listing is opened, including when one is
                    // reopened after being dismissed.
                    appVm.loadBullets(listing.id)
                }
            },
            onDarkStatusBarChanged = { homeDarkStatusBar.value = it },
            visible = visible,
            onMainPageVisibleChange = { isHomeTab ->
                homeMainPageVisible.value = isHomeTab
                if (!isHomeTab) dismissHomeComments(homeCommentListing, commentsFullscreen)
            },
            canOpen = { pageSwipe.preview == null }
        )
    }

}
