package com.obrivex.android.ui

import android.app.Activity
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AuthStore
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.platform.isInternalFullQaBuild
import com.obrivex.android.platform.isInternalQaBuild
import kotlinx.coroutines.Job

/**
 * The app's shell. It owns the navigation state (the tab, the tabs visited, the pages kept alive,
 * the overlays open) and hands it to MainScaffoldContentBody, which draws the bottom navigation,
 * the tab pages, the side menu and the overlays. A work link received by the activity
 * (WorkDeepLink) is consumed here and opens that work on Home. [onTopControlsDarkIconsChanged] is
 * for the pages that change the status-bar tone.
 */
@Composable
fun MainScaffold(onTopControlsDarkIconsChanged: (Boolean) -> Unit) {
    val appVm: AppViewModel = viewModel()
    val ready by appVm.ready.collectAsState()
    // The runtime is assigned before ready turns true; until then there is nothing to show.
    val rt = appVm.runtime.takeIf { ready } ?: return
    val activity = LocalContext.current as? Activity
    val tab = rememberSaveable { mutableStateOf(Tab.Home) }
    val tabHistory = remember { mutableStateOf(emptyList<Tab>()) }
    val retainedTabs = remember { mutableStateOf(setOf(tab.value)) }
    val lastBack = remember { mutableStateOf(0L) }
    val discoveryCategoriesVisible = remember { mutableStateOf(false) }
    val loginVisible = remember { mutableStateOf(false) }
    val loggedIn = appVm.loggedIn.collectAsState()
    val profile = appVm.profile.collectAsState()
    val directChatTarget = appVm.directChatTarget.collectAsState()
    val directUnreadCount by appVm.directUnreadCount.collectAsState()
    val notificationUnreadCount = appVm.notificationUnreadCount.collectAsState()
    val workPlayerState = appVm.workPlayer.state.collectAsState()
    val playerVisible = remember { derivedStateOf { workPlayerState.value != null } }
    val communitySelectedPost by appVm.communitySelectedPost.collectAsState()
    val guestUpgradeRequested by rt.authStore.guestUpgradeRequested.collectAsState()
    val gameLoginRequested by appVm.gameLoginRequested.collectAsState()
    val guestAccount = loggedIn.value && rt.authStore.isGuest()
    val homeWorkReturn = remember { HomeWorkReturnController() }
    val notificationScope = rememberCoroutineScope()
    val categoryHintProgress = remember(rt) { DiscoveryCategoryHintProgress(rt::uiSetting, rt::setUiSetting) }
    val categoryHintOwner = DiscoveryCategoryHintProgress.owner(profile.value?.id, loggedIn.value, rt.authStore.isLoginPending)
    val categoryHintCompleted = remember(categoryHintOwner) { mutableStateOf(categoryHintProgress.isCompleted(categoryHintOwner)) }
    val communityAuthorId = remember { mutableStateOf<String?>(null) }
    val pendingMessageAuthorId = remember { mutableStateOf<String?>(null) }
    val pushMessageEntry = remember { mutableLongStateOf(0L) }
    val toMessages = { switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Messages) }

    // A game that asked for an account opens the login.
    LaunchedEffect(gameLoginRequested) { if (gameLoginRequested) loginVisible.value = true }
    // A work link (wovoon://app/<token>) opens that work on Home.
    WorkDeepLinkEffect(appVm) { listing ->
        openWorkInHome(homeWorkReturn, appVm, tab, tabHistory, discoveryCategoriesVisible, retainedTabs, listing, HomeWorkReturnTarget.TabPage(tab.value))
    }

    // A push click's destination and an author to message (once signed in) bring the Messages tab up.
    PushNavigationEffect(appVm) { pushMessageEntry.longValue += 1L; toMessages() }
    PendingMessageAuthorEffect(appVm, pendingMessageAuthorId, loggedIn.value) { communityAuthorId.value = null; toMessages() }
    // The login a Messages request opened closes signed in: the shell goes on to Messages.
    val returnToMessagesAfterLogin = remember { mutableStateOf(false) }
    LaunchedEffect(loggedIn.value, loginVisible.value) {
        TabNavigationAction(tab, communityAuthorId, appVm, returnToMessagesAfterLogin, loginVisible)()
    }

    // Back that no page or overlay takes returns through the tabs visited; with none left, a second
    // back leaves the app.
    PlatformBackHandler(true) {
        returnToPreviousTabOrExit({ activity?.finish() }, tabHistory, appVm, discoveryCategoriesVisible, tab, retainedTabs, lastBack)
    }

    // The app-open, foreground and journey reports follow the tab shown (and the work playing),
    // once the legal consent is accepted.
    val legalConsent by appVm.legalConsent.collectAsState()
    val analyticsPage = tab.value.name.uppercase()
    val journeyPlayer = workPlayerState.value
    ForegroundAnalytics(appVm, profile.value?.id, analyticsPage, legalConsent.accepted)
    ForegroundJourneyAnalytics(
        appVm, profile.value?.id?.takeIf { loggedIn.value }, analyticsPage,
        journeyPlayer?.let { journeyPlaybackStage(it.phase) } ?: "UNKNOWN", legalConsent.accepted, journeyPlayer?.request?.listingId,
    )

    val body = MainScaffoldContentBody(
        appVm = appVm,
        onDarkStatusBarChanged = onTopControlsDarkIconsChanged,
        communityDetailVisible = communitySelectedPost != null,
        announcementInbox = rememberAnnouncementInbox(),
        pageSwipe = remember { MainPageSwipeState(notificationScope) },
        navigationDensity = LocalDensity.current,
        directChatTarget = directChatTarget,
        messageCategoryEntry = remember { mutableStateOf<String?>(null) },
        messageAccessAllowed = loggedIn.value && !guestAccount,
        loginVisible = loginVisible,
        profileForeground = appForegroundState().collectAsState(),
        playerVisible = playerVisible,
        homeCommentListing = remember { mutableStateOf<AppListing?>(null) },
        sideMenuVisible = remember { mutableStateOf(false) },
        commentsFullscreen = remember { mutableStateOf(false) },
        searchVisible = remember { mutableStateOf(false) },
        creatorStudioVisible = remember { mutableStateOf(false) },
        entrySettingsVisible = remember { mutableStateOf(false) },
        frequentWorksVisible = remember { mutableStateOf(false) },
        activitiesVisible = remember { mutableStateOf(false) },
        drawerInfoPage = remember { mutableStateOf<DrawerInfoPage?>(null) },
        profileSettingsVisible = remember { mutableStateOf(false) },
        tab = tab,
        homeDarkStatusBar = remember { mutableStateOf(false) },
        communityAuthorId = communityAuthorId,
        homeFullscreen = remember { mutableStateOf(false) },
        contentReport = appVm.contentReportUiState.collectAsState(),
        discoveryCategoriesVisible = discoveryCategoriesVisible,
        creatorCategoriesVisible = remember { mutableStateOf(false) },
        homeMainPageVisible = remember { mutableStateOf(true) },
        profileMainPageVisible = remember { mutableStateOf(true) },
        categoryHintCompleted = categoryHintCompleted,
        mainNavigationHeight = remember { mutableStateOf<Dp>(0.dp) },
        retainedTabs = retainedTabs,
        messagesEntryPoint = remember { mutableStateOf<MessagesEntryPoint?>(null) },
        returnToMessagesAfterLogin = returnToMessagesAfterLogin,
        tabHistory = tabHistory,
        premeasurePage = remember { mutableStateOf<MainPage?>(null) },
        creatorPrepared = remember { mutableStateOf(false) },
        categoryHintAuth = rt.authStore,
        categoryHintOwner = categoryHintOwner,
        categoryHintProgress = categoryHintProgress,
        internalQa = isInternalQaBuild,
        internalFullQa = isInternalFullQaBuild,
        loggedIn = loggedIn,
        competitionNavigation = remember { CompetitionNavigation() },
        activityInbox = remember { ActivityInbox() },
        feed = appVm.feed.collectAsState(),
        homeWorkReturn = homeWorkReturn,
        messageUnreadCount = directUnreadCount + notificationUnreadCount.value,
        legacyCreatorVisible = remember { mutableStateOf(false) },
        creatorMainPageVisible = remember { mutableStateOf(true) },
        creatorStudioInitialSection = remember { mutableStateOf(CreatorStudioSection.Overview) },
        notificationFocus = remember { mutableStateOf<NotificationCommentFocus?>(null) },
        exitApp = { activity?.finish() },
        lastBack = lastBack,
        recommendationComments = remember { RecommendationCommentsState() },
        communityBackEnabled = true,
        messagesBackEnabled = true,
        notificationScope = notificationScope,
        guestUpgradeVisible = guestUpgradeRequested,
        officialDiscoveryEntry = remember { mutableLongStateOf(0L) },
        pendingMessageAuthorId = pendingMessageAuthorId,
        returningToActivities = remember { mutableStateOf(false) },
        retainedCommentListing = remember { mutableStateOf<AppListing?>(null) },
        profile = profile,
        followedCommunityEntry = remember { mutableStateOf(0L) },
        pushMessageEntry = pushMessageEntry,
        notificationJob = remember { mutableStateOf<Job?>(null) },
        notificationRequest = remember { mutableLongStateOf(0L) },
        profileSettingsRequest = remember { mutableLongStateOf(0L) },
        profileSettingsPage = remember { mutableStateOf<String?>(null) },
        creatorSectionRequest = remember { mutableIntStateOf(0) },
        creatorActiveRoot = remember { mutableStateOf(CreatorStudioSection.Overview) },
        notificationUnreadCount = notificationUnreadCount,
        systemMessages = appVm.systemMessages.collectAsState(),
        frequentWorks = AppSettings.frequentWorks.collectAsState(),
        guestAccount = guestAccount,
        announcementLegal = appVm.legalConsent.collectAsState(),
        announcementCompliance = appVm.compliance.state.collectAsState(),
    )
    BoxWithConstraints(Modifier.fillMaxSize()) {
        body(this)
        // The open post composer page, and the guest's account upgrade the auth store asks for.
        AnimatedPageOverlay(appVm.postComposerNavigation.page) { MainScaffoldPostComposerPage(appVm, it) }
        if (guestUpgradeRequested) GuestPhoneDialog(appVm, rt.authStore::dismissGuestUpgrade) { rt.authStore.save(it) }
        // The player the work's openers start shows over the shell.
        WorkPlayerHost(appVm.workPlayer)
        MobileAdPlacementHost(appVm)
    }
}

/** Marks the Discover category hint seen for [owner] and hides it. */
internal fun discoveryCategoryHintDismissed(
    auth: AuthStore,
    owner: String?,
    progress: DiscoveryCategoryHintProgress,
    completed: androidx.compose.runtime.MutableState<Boolean>,
) {
    progress.complete(owner)
    progress.flush()
    completed.value = true
}

/**
 * The bottom bar of [Tab]s; Messages carries the unread count, and no tab is marked while the
 * creator studio covers the pages. The bar has no creator tab of its own, so [onCreatorReselect]
 * is not reached from it.
 */
@Composable
internal fun PremiumBottomBar(
    currentTab: Tab,
    unreadMessages: Long,
    onSelectTab: (Tab) -> Unit,
    onCreatorReselect: () -> Unit,
    creatorStudioVisible: Boolean,
    categoryHintVisible: Boolean,
    discoveryCategoriesVisible: Boolean,
    creatorCategoriesVisible: Boolean,
    modifier: Modifier,
    compact: Boolean,
    phoneLandscape: Boolean,
    tabletLandscape: Boolean,
) {
    NavigationBar(modifier) {
        Tab.entries.forEach { entry ->
            NavigationBarItem(
                selected = !creatorStudioVisible && currentTab == entry,
                onClick = { onSelectTab(entry) },
                icon = { MessagesTabBadge(if (entry == Tab.Messages) unreadMessages else 0L) { Icon(entry.icon, contentDescription = null) } },
                label = { Text(entry.label) },
                alwaysShowLabel = !compact,
            )
        }
    }
}

/** The notice over the shell in internal QA builds; [full] names the unrestricted build. */
@Composable
internal fun InternalQaNotice(full: Boolean, modifier: Modifier = Modifier) {
    Text(if (full) "内部测试版（完整）" else "内部测试版", modifier = modifier, color = androidx.compose.ui.graphics.Color.Gray)
}
