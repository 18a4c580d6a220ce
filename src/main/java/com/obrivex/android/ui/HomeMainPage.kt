package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.UserProfile

/** The Home tab's page: the store feed and work pages (HomeStoreContent) on the shell's state. */
@Composable
internal fun HomeMainPage(
    appVm: AppViewModel,
    directChatTarget: State<DirectChatTarget?>,
    messageCategoryEntry: MutableState<String?>,
    messageAccessAllowed: Boolean,
    loginVisible: MutableState<Boolean>,
    homeWorkReturn: HomeWorkReturnController,
    homeCommentListing: MutableState<AppListing?>,
    commentsFullscreen: MutableState<Boolean>,
    visible: Boolean,
    mainSwipeEnabled: Boolean,
    sideMenuVisible: MutableState<Boolean>,
    searchVisible: MutableState<Boolean>,
    messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
    pendingMessageAuthorId: MutableState<String?>,
    homeFullscreen: MutableState<Boolean>,
    returningToActivities: MutableState<Boolean>,
    activitiesVisible: MutableState<Boolean>,
    notificationFocus: MutableState<NotificationCommentFocus?>,
    communityAuthorId: MutableState<String?>,
    creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    creatorStudioVisible: MutableState<Boolean>,
    homeDarkStatusBar: MutableState<Boolean>,
    homeMainPageVisible: MutableState<Boolean>,
    pageSwipe: MainPageSwipeState,
) = HomeStoreContent(
    appVm, directChatTarget, messageCategoryEntry, messageAccessAllowed, loginVisible, homeWorkReturn,
    homeCommentListing, commentsFullscreen, visible, mainSwipeEnabled, sideMenuVisible, searchVisible,
    messagesEntryPoint, returnToMessagesAfterLogin, tab, tabHistory, discoveryCategoriesVisible, retainedTabs,
    pendingMessageAuthorId, homeFullscreen, returningToActivities, activitiesVisible, notificationFocus,
    communityAuthorId, creatorStudioInitialSection, creatorStudioVisible, homeDarkStatusBar, homeMainPageVisible,
    pageSwipe,
)()

/** The Home tab's comment panel (MainScaffoldCommentsContent); [coversTop] while it takes the full height. */
@Composable
internal fun HomeCommentsPanel(
    homeCommentListing: MutableState<AppListing?>,
    commentsFullscreen: MutableState<Boolean>,
    communityAuthorId: MutableState<String?>,
    appVm: AppViewModel,
    loginVisible: MutableState<Boolean>,
    retainedCommentListing: MutableState<AppListing?>,
    loggedIn: State<Boolean>,
    profile: State<UserProfile?>,
    pendingMessageAuthorId: MutableState<String?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
    coversTop: Boolean,
) = MainScaffoldCommentsContent(
    homeCommentListing, commentsFullscreen, communityAuthorId, appVm, loginVisible, retainedCommentListing,
    loggedIn, profile, pendingMessageAuthorId, returnToMessagesAfterLogin,
)(coversTop)
