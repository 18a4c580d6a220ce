/*
 * Draws the page for one main-scaffold tab and connects its callbacks to the scaffold's shared
 * state. invoke places an optional guest back bar above a box that holds the page chosen by tab.
 * Each tab helper reads page flags from the held State objects and passes lambdas that write
 * MutableState holders to open overlays, switch tabs through selectTab or switchTab, or open a
 * work through openWorkInHome with that tab as the return target. Notification, activity and like
 * taps resolve a destination and launch openNotificationDestination in notificationScope, and each
 * handler cancels the job in notificationJob before storing its new one.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.ReceivedLike
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Plain values such as mediaVisible, messageUnreadCount, visible and the back-enabled flags are
 * fixed when the instance is built, while the State and MutableState holders are read at each
 * composition, so a change to a plain value only shows through a new instance.
 */
internal class MainScaffoldContentLambda(
    private val tab: Tab,
    private val loggedIn: State<Boolean>,
    private val directChatTarget: State<DirectChatTarget?>,
    private val appVm: AppViewModel,
    private val exitApp: () -> Unit,
    private val tabHistory: androidx.compose.runtime.MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val tabState: androidx.compose.runtime.MutableState<Tab>,
    private val retainedTabs: androidx.compose.runtime.MutableState<Set<Tab>>,
    private val lastBack: androidx.compose.runtime.MutableState<Long>,
    private val mediaVisible: Boolean,
    private val messageUnreadCount: Long,
    private val announcementInbox: AnnouncementInbox?,
    private val activityInbox: ActivityInbox?,
    private val pageBottomInset: Dp,
    private val competitionNavigation: CompetitionNavigation,
    private val messageCategoryEntry: androidx.compose.runtime.MutableState<String?>,
    private val messageAccessAllowed: Boolean,
    private val loginVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val frequentWorksVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val homeWorkReturn: HomeWorkReturnController,
    private val feed: State<List<AppListing>>,
    private val recommendationComments: RecommendationCommentsState,
    private val visible: Boolean,
    private val navigationVisible: Boolean,
    private val communityBackEnabled: Boolean,
    private val messagesBackEnabled: Boolean,
    private val notificationScope: CoroutineScope,
    private val guestUpgradeVisible: Boolean,
    private val profileForeground: State<Boolean>,
    private val sideMenuVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val searchVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val activitiesVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val legacyCreatorVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val creatorMainPageVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val creatorCategoriesVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val creatorStudioVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val messagesEntryPoint: androidx.compose.runtime.MutableState<MessagesEntryPoint?>,
    private val returnToMessagesAfterLogin: androidx.compose.runtime.MutableState<Boolean>,
    private val drawerInfoPage: androidx.compose.runtime.MutableState<DrawerInfoPage?>,
    private val officialDiscoveryEntry: androidx.compose.runtime.MutableLongState,
    private val pendingMessageAuthorId: androidx.compose.runtime.MutableState<String?>,
    private val homeCommentListing: androidx.compose.runtime.MutableState<AppListing?>,
    private val commentsFullscreen: androidx.compose.runtime.MutableState<Boolean>,
    private val mainSwipeEnabled: Boolean,
    private val homeFullscreen: androidx.compose.runtime.MutableState<Boolean>,
    private val returningToActivities: androidx.compose.runtime.MutableState<Boolean>,
    private val notificationFocus: androidx.compose.runtime.MutableState<NotificationCommentFocus?>,
    private val communityAuthorId: androidx.compose.runtime.MutableState<String?>,
    private val creatorStudioInitialSection: androidx.compose.runtime.MutableState<CreatorStudioSection>,
    private val homeDarkStatusBar: androidx.compose.runtime.MutableState<Boolean>,
    private val homeMainPageVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val pageSwipe: MainPageSwipeState,
    private val retainedCommentListing: androidx.compose.runtime.MutableState<AppListing?>,
    private val profile: State<UserProfile?>,
    private val contentReport: State<ContentReportUiState>,
    private val playerVisible: State<Boolean>,
    private val followedCommunityEntry: androidx.compose.runtime.MutableState<Long>,
    private val pushMessageEntry: androidx.compose.runtime.MutableLongState,
    private val notificationJob: androidx.compose.runtime.MutableState<Job?>,
    private val notificationRequest: androidx.compose.runtime.MutableLongState,
    private val entrySettingsVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val profileSettingsRequest: androidx.compose.runtime.MutableLongState,
    private val profileSettingsPage: androidx.compose.runtime.MutableState<String?>,
    private val profileSettingsVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val profileMainPageVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Composes exactly one tab page, chosen by the tab fixed at construction, inside a box that
    // fills the height left under the optional back bar.
    @Composable
    operator fun invoke() {
        // Guests on the Messages tab without an open direct chat get a bar with a back button.
        val showBackBar = tab == Tab.Messages && !loggedIn.value && directChatTarget.value == null
        // Status bar padding goes on the whole column only when the back bar shows, so the bar
        // sits below the status bar; without it the page gets the full area from the top.
        Column(
            modifier = Modifier.fillMaxSize().then(if (showBackBar) Modifier.statusBarsPadding() else Modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The bar row is 56dp tall with 12dp side padding, and its only child is the back
            // button.
            if (showBackBar) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppBackButton(::backToPreviousTab)
                }
            }
            // weight(1f) gives the box all the height the 56dp bar leaves, or the whole column
            // when there is no bar.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                when (tab) {
            Tab.More -> moreTab()
            Tab.Home -> homeTab()
            Tab.Discover -> discoverTab()
            Tab.Ranking -> rankingTab()
            Tab.Community -> communityTab()
            Tab.Messages -> messagesTab()
            Tab.Me -> meTab()
        }
            }
        }
    }

    // More page: its dashboard state comes from rememberMoreDashboardState, and its lambdas open
    // overlays by setting flags, switch tabs, or open works with Tab.More as the return target.
    @Composable
    private fun moreTab() {
        val moreState = rememberMoreDashboardState(appVm, mediaVisible)
        // Guests get an unread count of 0 whatever messageUnreadCount holds, so 5 unread shows as
        // 0 until loggedIn becomes true.
        MoreScreen(
            if (loggedIn.value) messageUnreadCount else 0L,
            pageBottomInset,
            { sideMenuVisible.value = true },
            { searchVisible.value = true },
            { switchTab(tabState, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Ranking) },
            { openActivities(competitionNavigation, activityInbox, activitiesVisible) },
            {
                // Opening the studio from More clears legacyCreatorVisible and starts at the
                // Overview section with the main page shown and categories hidden; the Me tab path
                // sets legacyCreatorVisible instead and leaves those two flags as they are.
                legacyCreatorVisible.value = false
                creatorStudioInitialSection.value = CreatorStudioSection.Overview
                creatorMainPageVisible.value = true
                creatorCategoriesVisible.value = false
                creatorStudioVisible.value = true
            },
            {
                // Messages is reached through selectTab, which also takes messageAccessAllowed and
                // the login holders, while the Ranking shortcut above calls switchTab directly.
                selectTab(
                    appVm, messageAccessAllowed, directChatTarget, messagesEntryPoint, messageCategoryEntry,
                    returnToMessagesAfterLogin, loginVisible, tabState, tabHistory, discoveryCategoriesVisible,
                    retainedTabs, Tab.Messages,
                )
            },
            { announcementInbox?.openLatest() },
            announcementInbox?.hasNewAnnouncement == true,
            activityInbox?.hasNewActivity == true,
            mediaVisible && profileForeground.value,
            moreState,
            {
                // openNotificationsFromDrawer receives the same access, entry-point, direct-chat
                // and login holders as selectTab, along with the tab history state.
                openNotificationsFromDrawer(
                    appVm, messageAccessAllowed, messagesEntryPoint, messageCategoryEntry, directChatTarget,
                    returnToMessagesAfterLogin, loginVisible, tabState, tabHistory, discoveryCategoriesVisible,
                    retainedTabs,
                )
            },
            { drawerInfoPage.value = DrawerInfoPage.Contact },
            { frequentWorksVisible.value = true },
            {
                // officialDiscoveryEntry counts requests rather than holding a flag: each tap
                // raises it, say from 2 to 3, so RealDiscoverScreen receives a new value even when
                // Discover is already the current tab.
                officialDiscoveryEntry.longValue += 1L
                selectTab(
                    appVm, messageAccessAllowed, directChatTarget, messagesEntryPoint, messageCategoryEntry,
                    returnToMessagesAfterLogin, loginVisible, tabState, tabHistory, discoveryCategoriesVisible,
                    retainedTabs, Tab.Discover,
                )
            },
            { listing ->
                openWorkInHome(
                    homeWorkReturn, appVm, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, listing,
                    HomeWorkReturnTarget.TabPage(Tab.More),
                )
            },
            { item ->
                openFrequentWork(
                    feed, tabState, homeWorkReturn, appVm, tabHistory, discoveryCategoriesVisible, retainedTabs, item,
                )
            },
            { item ->
                openFrequentWork(
                    feed, tabState, homeWorkReturn, appVm, tabHistory, discoveryCategoriesVisible, retainedTabs, item,
                    true,
                )
            },
            moreState.retryFeatured,
            moreState.retryMessages,
            { requestLoginInPlace(pendingMessageAuthorId, returnToMessagesAfterLogin, loginVisible) },
        )
    }

    // Home page: RecommendationCommentsLayout gets the main page and the comments panel as two
    // slots, and the panel's state is driven by homeCommentListing and commentsFullscreen.
    @Composable
    private fun homeTab() {
        // The first flag is true only while homeCommentListing holds a listing; commentsFullscreen
        // is passed as it stands.
        RecommendationCommentsLayout(
            homeCommentListing.value != null,
            commentsFullscreen.value,
            pageBottomInset,
            recommendationComments,
            {
                HomeMainPage(
                    appVm, directChatTarget, messageCategoryEntry, messageAccessAllowed, loginVisible, homeWorkReturn,
                    homeCommentListing, commentsFullscreen, visible, mainSwipeEnabled, sideMenuVisible, searchVisible,
                    messagesEntryPoint, returnToMessagesAfterLogin, tabState, tabHistory, discoveryCategoriesVisible,
                    retainedTabs, pendingMessageAuthorId, homeFullscreen, returningToActivities, activitiesVisible,
                    notificationFocus, communityAuthorId, creatorStudioInitialSection, creatorStudioVisible,
                    homeDarkStatusBar, homeMainPageVisible, pageSwipe,
                )
            },
            {
                // The panel receives the layout's slot argument as its last parameter, along with
                // retainedCommentListing and the profile and login state.
                HomeCommentsPanel(
                    homeCommentListing, commentsFullscreen, communityAuthorId, appVm, loginVisible,
                    retainedCommentListing, loggedIn, profile, pendingMessageAuthorId, returnToMessagesAfterLogin, it,
                )
            },
        )
    }

    @Composable
    private fun discoverTab() {
        // presentation is null when announcementInbox is null or has nothing to present.
        val presentation = announcementInbox?.presentation
        // The fourth argument is true only when the page and navigation are both visible and no
        // search, login, content report or announcement presentation is up, so an open search
        // makes it false even while visible stays true. Categories show only while
        // discoveryCategoriesVisible, visible and navigationVisible all hold, and the close lambda
        // clears the flag.
        RealDiscoverScreen(
            appVm,
            Modifier.fillMaxSize(),
            pageBottomInset,
            visible && navigationVisible && !searchVisible.value && !loginVisible.value && contentReport.value.target == null && presentation == null,
            visible,
            { sideMenuVisible.value = true },
            { searchVisible.value = true },
            { listing: AppListing? ->
                if (listing != null) {
                    // A null listing is ignored; a real one opens in Home with Discover recorded
                    // as the place to return to.
                    openWorkInHome(
                        homeWorkReturn, appVm, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, listing,
                        HomeWorkReturnTarget.TabPage(Tab.Discover),
                    )
                }
            },
            officialDiscoveryEntry.longValue,
            discoveryCategoriesVisible.value && visible && navigationVisible,
            { discoveryCategoriesVisible.value = false },
        )
    }
    @Composable
    private fun rankingTab() {
        // Ranking only needs search, work opening with Ranking as the return target, and the
        // shared back action; null listings do nothing.
        RankingScreen(
            Modifier.fillMaxSize(),
            pageBottomInset,
            { searchVisible.value = true },
            { listing: AppListing? ->
                if (listing != null) {
                    openWorkInHome(
                        homeWorkReturn, appVm, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, listing,
                        HomeWorkReturnTarget.TabPage(Tab.Ranking),
                    )
                }
            },
            ::backToPreviousTab,
        )
    }
    @Composable
    private fun communityTab() {
        // Login requests go through requestLoginInPlace, back handling is on only while visible
        // and communityBackEnabled, and the second flag turns off while the player shows.
        // followedCommunityEntry is the counter the Me tab raises when it opens a work's updates.
        CommunityScreen(
            appVm,
            Modifier.fillMaxSize(),
            pageBottomInset,
            { requestLoginInPlace(pendingMessageAuthorId, returnToMessagesAfterLogin, loginVisible) },
            { authorId: String ->
                if (authorId.isBlank()) {
                    // A blank author id never reaches communityAuthorId; the user gets a toast
                    // instead.
                    showToast("暂时无法查看该创作者")
                } else {
                    // A non-null communityAuthorId is also one of the conditions that takes the Me
                    // page out of foreground.
                    communityAuthorId.value = authorId
                }
            },
            ::backToPreviousTab,
            visible && communityBackEnabled,
            visible && !playerVisible.value,
            followedCommunityEntry.value,
        ) { listing ->
            openWorkInHome(
                homeWorkReturn, appVm, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, listing,
                HomeWorkReturnTarget.TabPage(Tab.Community),
            )
        }
    }
    @Composable
    private fun messagesTab() {
        // A new push message entry recreates the whole messages screen.
        key(pushMessageEntry.longValue) {
            // Unlike the other tabs, this login callback only sets loginVisible and leaves
            // pendingMessageAuthorId and returnToMessagesAfterLogin untouched. The notifications
            // flag is true only when the entry point is Notifications.
            MessagesScreen(
                appVm,
                Modifier.fillMaxSize(),
                { loginVisible.value = true },
                pageBottomInset,
                messagesEntryPoint.value == MessagesEntryPoint.Notifications,
                { sideMenuVisible.value = true },
                {
                    // The direct conversation is closed first, then switchTab is called for
                    // Messages itself with false as its extra argument.
                    appVm.closeDirectConversation()
                    switchTab(tabState, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Messages, false)
                },
                { authorId: String ->
                    if (authorId.isBlank()) {
                        // Blank ids show a toast rather than opening a profile, as on the
                        // Community page.
                        showToast("用户主页暂时无法打开")
                    } else {
                        communityAuthorId.value = authorId
                    }
                },
                visible && messagesBackEnabled,
                ::handleNotification,
                ::backToPreviousTab,
                messageCategoryEntry.value,
            )
        }
    }
    @Composable
    private fun meTab() {
        // A guest account's Me tab is its account page, above the bottom bar as the other pages keep their content.
        if (loggedIn.value && appVm.isGuestAccount()) return GuestAccountPanel(appVm, Modifier.fillMaxSize().padding(bottom = pageBottomInset), onBack = ::backToPreviousTab)
        // foreground holds only when the page is visible and in profile foreground with nothing
        // above it: no player, post composer page, announcement, side menu, search, login, creator
        // studio, entry settings, frequent works, activities, drawer page, author page, home
        // comments, content report, category picker or guest upgrade. Any one of these, say an
        // open search, makes it false.
        val foreground = visible && profileForeground.value && !playerVisible.value &&
            appVm.postComposerNavigation.page == null &&
            announcementInbox?.presentation == null &&
            !sideMenuVisible.value &&
            !searchVisible.value &&
            !loginVisible.value &&
            !creatorStudioVisible.value &&
            !entrySettingsVisible.value &&
            !frequentWorksVisible.value &&
            !activitiesVisible.value &&
            drawerInfoPage.value == null &&
            communityAuthorId.value == null &&
            homeCommentListing.value == null &&
            contentReport.value.target == null &&
            !discoveryCategoriesVisible.value &&
            !creatorCategoriesVisible.value &&
            !guestUpgradeVisible
        // Tab switches from this page go through selectTab, and works open in Home with Tab.Me as
        // the return target.
        ProfileScreen(
            appVm,
            Modifier.fillMaxSize(),
            { listing ->
                openWorkInHome(
                    homeWorkReturn, appVm, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, listing,
                    HomeWorkReturnTarget.TabPage(Tab.Me),
                )
            },
            ::handleUserActivity,
            ::handleReceivedLike,
            pageBottomInset,
            { requestLoginInPlace(pendingMessageAuthorId, returnToMessagesAfterLogin, loginVisible) },
            { searchVisible.value = true },
            {
                selectTab(
                    appVm, messageAccessAllowed, directChatTarget, messagesEntryPoint, messageCategoryEntry,
                    returnToMessagesAfterLogin, loginVisible, tabState, tabHistory, discoveryCategoriesVisible,
                    retainedTabs, Tab.Home,
                )
            },
            {
                selectTab(
                    appVm, messageAccessAllowed, directChatTarget, messagesEntryPoint, messageCategoryEntry,
                    returnToMessagesAfterLogin, loginVisible, tabState, tabHistory, discoveryCategoriesVisible,
                    retainedTabs, Tab.Community,
                )
            },
            { workId: String ->
                appVm.closeCommunityPost()
                // After any open post is closed, the work's community is selected with the UPDATE
                // post type before the tab switch.
                appVm.selectWorkCommunity(workId, CommunityPostType.UPDATE)
                // Raising followedCommunityEntry, say from 4 to 5, gives CommunityScreen a new
                // value on each tap, even when the same work is picked twice.
                followedCommunityEntry.value = followedCommunityEntry.value + 1L
                selectTab(
                    appVm, messageAccessAllowed, directChatTarget, messagesEntryPoint, messageCategoryEntry,
                    returnToMessagesAfterLogin, loginVisible, tabState, tabHistory, discoveryCategoriesVisible,
                    retainedTabs, Tab.Community,
                )
            },
            { section: CreatorStudioSection ->
                legacyCreatorVisible.value = true
                // The Me tab opens the studio in legacy mode at the chosen section and, unlike the
                // More page, does not touch creatorMainPageVisible or creatorCategoriesVisible.
                creatorStudioInitialSection.value = section
                creatorStudioVisible.value = true
            },
            { drawerInfoPage.value = DrawerInfoPage.Contact },
            profileSettingsRequest.longValue,
            profileSettingsPage.value,
            { profileSettingsVisible.value = it },
            { profileMainPageVisible.value = it },
            visible,
            foreground,
        )
    }

    // Shared back action for the back bar and the Ranking, Community and Messages screens. It only
    // forwards to returnToPreviousTabOrExit along with the lastBack state.
    private fun backToPreviousTab() {
        returnToPreviousTabOrExit(exitApp, tabHistory, appVm, discoveryCategoriesVisible, tabState, retainedTabs, lastBack)
    }

    // Returns false when notificationDestination finds nothing, so the caller keeps the tap; true
    // means navigation was launched, not that it has finished. Unlike the activity and like
    // handlers, any non-null destination is accepted, native or not.
    private fun handleNotification(raw: String, type: String): Boolean {
        val destination = notificationDestination(raw, type) ?: return false
        // Cancelling the previous job first means a later tap replaces an unfinished navigation
        // instead of running alongside it.
        notificationJob.value?.cancel()
        notificationJob.value = notificationScope.launch {
            // This call also passes the messages entry point, creator studio section and
            // visibility, and community author holders, which the activity and like handlers leave
            // out.
            openNotificationDestination(
                destination, appVm, notificationRequest, notificationFocus, homeWorkReturn, tabState, tabHistory,
                discoveryCategoriesVisible, retainedTabs, messagesEntryPoint, creatorStudioInitialSection,
                creatorStudioVisible, communityAuthorId,
            )
        }
        return true
    }

    private fun handleUserActivity(activity: UserActivity) {
        // Activities without a link fall back to a path built from their kind.
        val href = activity.href.ifBlank {
            // Matching is on the uppercased kind: kind "post" with a blank href and targetId 42
            // becomes /community/42, "app" or "work" gives /app/42, and any other kind gives an
            // empty path.
            when (activity.kind.uppercase()) {
                "POST" -> "/community/${activity.targetId}"
                "APP", "WORK" -> "/app/${activity.targetId}"
                else -> ""
            }
        }
        // The path is resolved with the LIKE type whatever the activity's kind.
        val destination = notificationDestination(href, "LIKE")
        // A missing or non-native destination ends with a toast and leaves notificationJob as it
        // was.
        if (destination == null || !destination.native) {
            showToast("内容已不可用，暂时无法打开")
            return
        }
        // The same single-job rule as in handleNotification applies here.
        notificationJob.value?.cancel()
        notificationJob.value = notificationScope.launch {
            openNotificationDestination(
                destination, appVm, notificationRequest, notificationFocus, homeWorkReturn, tabState, tabHistory,
                discoveryCategoriesVisible, retainedTabs,
            )
        }
    }

    private fun handleReceivedLike(like: ReceivedLike) {
        // Same flow as handleUserActivity, but the like's targetUrl is used as given, with no
        // fallback path when it is blank.
        val destination = notificationDestination(like.targetUrl, "LIKE")
        if (destination == null || !destination.native) {
            showToast("内容暂时无法打开")
            return
        }
        notificationJob.value?.cancel()
        notificationJob.value = notificationScope.launch {
            openNotificationDestination(
                destination, appVm, notificationRequest, notificationFocus, homeWorkReturn, tabState, tabHistory,
                discoveryCategoriesVisible, retainedTabs,
            )
        }
    }
}
