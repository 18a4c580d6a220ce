package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.DirectChatTarget
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The shell's tab navigation over the state holders MainScaffold owns. The tab left behind is
 * pushed on tabHistory, so back returns through the visited tabs; a visited tab stays in
 * retainedTabs, so its page keeps its state while hidden.
 */
internal fun switchTab(
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    appVm: AppViewModel,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
    target: Tab,
    recordHistory: Boolean = true,
) {
    discoveryCategoriesVisible.value = false
    if (tab.value == target) return
    if (recordHistory) tabHistory.value = tabHistory.value.filter { it != target } + tab.value
    retainedTabs.value = retainedTabs.value + target
    tab.value = target
}

/**
 * Messages needs an account: without access the login opens and the shell returns to Messages
 * once signed in.
 */
internal fun selectTab(
    appVm: AppViewModel,
    messageAccessAllowed: Boolean,
    directChatTarget: State<DirectChatTarget?>,
    messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    messageCategoryEntry: MutableState<String?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
    loginVisible: MutableState<Boolean>,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
    target: Tab,
) {
    if (target == Tab.Messages) {
        if (!messageAccessAllowed) {
            returnToMessagesAfterLogin.value = true
            loginVisible.value = true
            return
        }
        if (tab.value != Tab.Messages) {
            messagesEntryPoint.value = MessagesEntryPoint.Conversations
            messageCategoryEntry.value = null
        }
    }
    switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, target)
}

/** A swipe to a main page: closes the category panels and the creator studio, then selects its tab. */
internal fun selectMainPage(
    discoveryCategoriesVisible: MutableState<Boolean>,
    creatorCategoriesVisible: MutableState<Boolean>,
    creatorStudioVisible: MutableState<Boolean>,
    appVm: AppViewModel,
    messageAccessAllowed: Boolean,
    directChatTarget: State<DirectChatTarget?>,
    messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    messageCategoryEntry: MutableState<String?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
    loginVisible: MutableState<Boolean>,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    retainedTabs: MutableState<Set<Tab>>,
    destination: MainPage,
) {
    creatorCategoriesVisible.value = false
    creatorStudioVisible.value = false
    val target = when (destination) {
        MainPage.Home -> Tab.Home
        MainPage.Discover -> Tab.Discover
        MainPage.Community -> Tab.Community
        MainPage.More -> Tab.More
        MainPage.Me -> Tab.Me
    }
    selectTab(
        appVm, messageAccessAllowed, directChatTarget, messagesEntryPoint, messageCategoryEntry,
        returnToMessagesAfterLogin, loginVisible, tab, tabHistory, discoveryCategoriesVisible, retainedTabs, target,
    )
}

/**
 * Back on the shell: returns to the previously visited tab; with no tab left, a second back within
 * two seconds of the first leaves the app.
 */
internal fun returnToPreviousTabOrExit(
    exitApp: () -> Unit,
    tabHistory: MutableState<List<Tab>>,
    appVm: AppViewModel,
    discoveryCategoriesVisible: MutableState<Boolean>,
    tab: MutableState<Tab>,
    retainedTabs: MutableState<Set<Tab>>,
    lastBack: MutableState<Long>,
) {
    discoveryCategoriesVisible.value = false
    val previous = tabHistory.value.lastOrNull()
    if (previous != null) {
        tabHistory.value = tabHistory.value.dropLast(1)
        retainedTabs.value = retainedTabs.value + previous
        tab.value = previous
        return
    }
    val now = System.currentTimeMillis()
    if (now - lastBack.value < 2_000L) {
        exitApp()
    } else {
        lastBack.value = now
        showToast("再按一次退出")
    }
}

/**
 * Opens the login over the current page: after signing in the user stays where they are, rather
 * than going on to Messages or an author's conversation.
 */
internal fun requestLoginInPlace(
    pendingMessageAuthorId: MutableState<String?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
    loginVisible: MutableState<Boolean>,
) {
    pendingMessageAuthorId.value = null
    returnToMessagesAfterLogin.value = false
    loginVisible.value = true
}

/**
 * Opens a work's page on Home, from any tab: the page to come back to is kept in
 * [returnController], and back from the work restores it.
 */
internal fun openWorkInHome(
    returnController: HomeWorkReturnController,
    appVm: AppViewModel,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
    listing: AppListing,
    returnTarget: HomeWorkReturnTarget? = null,
) {
    returnController.set(returnTarget)
    appVm.requestOpenWorkInHome(listing)
    switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Home)
}

/**
 * Opens a work from the frequent-works list: a work link ("wovoon-work:<id>") opens that work on
 * Home, from the feed when it is there, else read from the platform. [returnToMore] comes back to
 * More instead of the current tab.
 */
internal fun openFrequentWork(
    feed: State<List<AppListing>>,
    tab: MutableState<Tab>,
    homeWorkReturn: HomeWorkReturnController,
    appVm: AppViewModel,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
    item: FrequentWorkItem,
    returnToMore: Boolean = false,
) {
    val appId = item.url.takeIf { it.startsWith("wovoon-work:") }?.removePrefix("wovoon-work:")?.trim().orEmpty()
    if (appId.isBlank()) {
        showToast("作品暂时无法打开")
        return
    }
    val returnTarget = HomeWorkReturnTarget.TabPage(if (returnToMore) Tab.More else tab.value)
    val open = { listing: AppListing ->
        openWorkInHome(homeWorkReturn, appVm, tab, tabHistory, discoveryCategoriesVisible, retainedTabs, listing, returnTarget)
    }
    feed.value.firstOrNull { it.id == appId }?.let { return open(it) }
    appVm.viewModelScope.launch {
        val listing = try {
            appVm.notificationListing(appId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            showToast("作品暂时无法打开")
            return@launch
        }
        open(listing)
    }
}

/** Opens the activities page; what was new there counts as seen. */
internal fun openActivities(
    competitionNavigation: CompetitionNavigation,
    activityInbox: ActivityInbox?,
    activitiesVisible: MutableState<Boolean>,
) {
    activityInbox?.markSeen()
    activitiesVisible.value = true
}

/** The drawer's notices entry: Messages on its notifications, or the login first. */
internal fun openNotificationsFromDrawer(
    appVm: AppViewModel,
    messageAccessAllowed: Boolean,
    messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    messageCategoryEntry: MutableState<String?>,
    directChatTarget: State<DirectChatTarget?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
    loginVisible: MutableState<Boolean>,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
) {
    messagesEntryPoint.value = MessagesEntryPoint.Notifications
    messageCategoryEntry.value = null
    if (!messageAccessAllowed) {
        returnToMessagesAfterLogin.value = true
        loginVisible.value = true
        return
    }
    switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Messages)
}

/**
 * Messages with a conversation to open with [authorId]; without message access the login opens
 * first and the conversation follows once signed in.
 */
internal fun openMessagesWithAuthor(
    authorId: String,
    messageAccessAllowed: Boolean,
    appVm: AppViewModel,
    pendingMessageAuthorId: MutableState<String?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
    loginVisible: MutableState<Boolean>,
    messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    messageCategoryEntry: MutableState<String?>,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
) {
    if (authorId.isBlank()) return
    pendingMessageAuthorId.value = authorId
    messagesEntryPoint.value = MessagesEntryPoint.Conversations
    messageCategoryEntry.value = null
    if (!messageAccessAllowed) {
        returnToMessagesAfterLogin.value = true
        loginVisible.value = true
        return
    }
    switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Messages)
}

/** Closes the Home comment panel and leaves its fullscreen state. */
internal fun dismissHomeComments(
    homeCommentListing: MutableState<AppListing?>,
    commentsFullscreen: MutableState<Boolean>,
) {
    homeCommentListing.value = null
    commentsFullscreen.value = false
}

/**
 * Back from a work opened on Home from elsewhere: the page it was opened from comes back (its tab,
 * the author page or the creator studio section), and the activities page when it was opened there.
 */
internal fun returnFromHomeWork(
    homeWorkReturn: HomeWorkReturnController,
    messageAccessAllowed: Boolean,
    returningToActivities: MutableState<Boolean>,
    activitiesVisible: MutableState<Boolean>,
    notificationFocus: MutableState<NotificationCommentFocus?>,
    appVm: AppViewModel,
    discoveryCategoriesVisible: MutableState<Boolean>,
    tab: MutableState<Tab>,
    retainedTabs: MutableState<Set<Tab>>,
    communityAuthorId: MutableState<String?>,
    creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    creatorStudioVisible: MutableState<Boolean>,
) {
    notificationFocus.value = null
    homeWorkReturn.restore(
        messageAccessAllowed,
        onActivateTab = { target ->
            discoveryCategoriesVisible.value = false
            retainedTabs.value = retainedTabs.value + target
            tab.value = target
        },
        onOpenAuthor = { communityAuthorId.value = it },
        onOpenCreator = { section ->
            creatorStudioInitialSection.value = section
            creatorStudioVisible.value = true
        },
    )
    if (returningToActivities.value) {
        returningToActivities.value = false
        activitiesVisible.value = true
    }
}

/** The login overlay's dismiss: hides the login and resets its form. */
internal fun MainScaffoldContentDismissLogin(
    appVm: AppViewModel,
    loginVisible: MutableState<Boolean>,
    pendingMessageAuthorId: MutableState<String?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
) {
    loginVisible.value = false
    // When login was opened to return to messages, the flag and pending author are cleared as
    // well as the login form.
    if (returnToMessagesAfterLogin.value) {
        returnToMessagesAfterLogin.value = false
        pendingMessageAuthorId.value = null
        appVm.resetLogin()
    } else {
        appVm.resetLogin()
    }
}

/** The author page the shell shows over the tabs, named by the author's id (MainScaffold's communityAuthorId). */
internal typealias AuthorProfileTarget = String

/**
 * Once the login that a Messages request opened has closed signed in with message access, the shell
 * goes on to Messages: the author page over the tabs closes and the request is spent. Returns the
 * tab shown, or null when there was no such request.
 */
internal fun tabNavigationActionTarget(
    tabState: MutableState<Tab?>,
    profileTargetState: MutableState<AuthorProfileTarget?>,
    appVm: AppViewModel?,
    returnToMessagesAfterLoginState: MutableState<Boolean?>,
    loginVisibleState: MutableState<Boolean?>,
): Tab? {
    if (returnToMessagesAfterLoginState.value != true || loginVisibleState.value == true) return null
    if (appVm?.loggedIn?.value != true || appVm.isGuestAccount()) return null
    returnToMessagesAfterLoginState.value = false
    profileTargetState.value = null
    tabState.value = Tab.Messages
    return Tab.Messages
}
