package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obrivex.android.platform.AppListing

/**
 * Stands in for the full shell in MainScaffold.kt (out of the build until AppViewModel compiles);
 * delete this file when that one comes in. The app's shell: the bottom navigation of [Tab] and the
 * selected tab's page, back through the tabs visited, the side menu and its pages, the activities
 * page and work links (opened on Home). Each tab's screen
 * joins it as its part comes into the build. [onTopControlsDarkIconsChanged] is for the pages that
 * change the status-bar tone.
 */
@Composable
fun MainScaffold(onTopControlsDarkIconsChanged: (Boolean) -> Unit) {
    val vm: AppViewModel = viewModel()
    val activity = LocalContext.current as? Activity
    val tabState = rememberSaveable { mutableStateOf(Tab.Home) }
    var tab by tabState
    val tabHistory = remember { mutableStateOf(emptyList<Tab>()) }
    val retainedTabs = remember { mutableStateOf(setOf(Tab.Home)) }
    val discoveryCategoriesVisible = remember { mutableStateOf(false) }
    val lastBack = remember { mutableStateOf(0L) }
    val sideMenuVisible = remember { mutableStateOf(false) }
    val activitiesVisible = remember { mutableStateOf(false) }
    val drawerInfoPage = remember { mutableStateOf<DrawerInfoPage?>(null) }
    var settingsVisible by remember { mutableStateOf(false) }
    val homeWorkReturn = remember { HomeWorkReturnController() }
    val competitionNavigation = remember { CompetitionNavigation() }
    val loggedIn by vm.loggedIn.collectAsState()
    val profile by vm.profile.collectAsState()
    val guestUpgradeRequested = vm.runtime?.authStore?.guestUpgradeRequested?.collectAsState()?.value == true
    val announcementInbox = rememberAnnouncementInbox()
    val select = { target: Tab -> switchTab(tabState, tabHistory, vm, discoveryCategoriesVisible, retainedTabs, target) }
    // A work link (wovoon://app/<token>) opens that work on Home.
    WorkDeepLinkEffect(vm) { listing ->
        openWorkInHome(homeWorkReturn, vm, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, listing, HomeWorkReturnTarget.TabPage(tab))
    }
    // A work chosen on Discover, Ranking or in search opens on Home, as in the full shell.
    val openWork = { listing: AppListing? -> if (listing != null) openWorkInHome(homeWorkReturn, vm, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, listing, HomeWorkReturnTarget.TabPage(tab)) }
    var loginVisible by remember { mutableStateOf(false) }
    var searchVisible by remember { mutableStateOf(false) }
    var creatorVisible by remember { mutableStateOf(false) }
    var creatorSection by remember { mutableStateOf(CreatorStudioSection.Overview) }
    val requestLogin = { loginVisible = true }
    // The Messages tab's count, as the full shell sums it; a push click or an author to message brings the tab up.
    val messageUnreadCount = vm.directUnreadCount.collectAsState().value + vm.notificationUnreadCount.collectAsState().value
    val communityAuthorId = remember { mutableStateOf<String?>(null) }
    val pendingMessageAuthorId = remember { mutableStateOf<String?>(null) }
    val notificationScope = rememberCoroutineScope()
    val notificationRequest = remember { mutableLongStateOf(0L) }
    val notificationFocus = remember { mutableStateOf<NotificationCommentFocus?>(null) }
    PushNavigationEffect(vm) { select(Tab.Messages) }
    PendingMessageAuthorEffect(vm, pendingMessageAuthorId, loggedIn) { communityAuthorId.value = null; select(Tab.Messages) }
    val back = { returnToPreviousTabOrExit({ activity?.finish() }, tabHistory, vm, discoveryCategoriesVisible, tabState, retainedTabs, lastBack) }
    // Back returns through the tabs visited; with none left, a second back leaves the app. The
    // overlays composed below take back first while they are open.
    PlatformBackHandler(true) { back() }
    Scaffold(
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { select(entry) },
                        icon = { MessagesTabBadge(if (entry == Tab.Messages) messageUnreadCount else 0L) { Icon(entry.icon, contentDescription = null) } },
                        label = { Text(entry.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val page = Modifier.fillMaxSize()
            when (tab) {
                Tab.Home -> HomeStoreScreen(vm, page, 0.dp, { select(Tab.Messages) }, { select(Tab.Messages) }, { searchVisible = true }, requestLogin)
                Tab.Discover -> RealDiscoverScreen(vm, page, 0.dp, true, true, {}, { searchVisible = true }, openWork, 0L, false, {})
                Tab.Ranking -> RankingScreen(page, 0.dp, { searchVisible = true }, openWork, back)
                Tab.Community -> CommunityScreen(vm, page, 0.dp, requestLogin, { communityAuthorId.value = it }, back, true, true, 0L, {})
                Tab.More -> rememberMoreDashboardState(vm, true).let { more ->
                    MoreScreen(
                        more.directUnreadCount + more.notificationUnreadCount, 0.dp, { sideMenuVisible.value = true }, { searchVisible = true }, { select(Tab.Ranking) },
                        { openActivities(competitionNavigation, null, activitiesVisible) }, { creatorSection = CreatorStudioSection.Overview; creatorVisible = true },
                        { select(Tab.Messages) }, { announcementInbox?.openLatest() }, announcementInbox?.hasNewAnnouncement == true, false, true, more, { select(Tab.Messages) }, { drawerInfoPage.value = DrawerInfoPage.Contact }, {}, { select(Tab.Discover) },
                        {}, {}, {}, more.retryFeatured, more.retryMessages, requestLogin,
                    )
                }
                Tab.Messages -> MessagesScreen(vm, page, requestLogin, 0.dp, false, null, vm::closeDirectConversation, { communityAuthorId.value = it }, false, { raw, type ->
                    // A notification opens its target as the full shell's handleNotification does.
                    notificationDestination(raw, type)?.let { destination ->
                        notificationScope.launch {
                            openNotificationDestination(destination, vm, notificationRequest, notificationFocus, homeWorkReturn, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, communityAuthorId = communityAuthorId)
                        }
                    } != null
                }, back, null)
                Tab.Me -> if (loggedIn && vm.isGuestAccount()) GuestAccountPanel(vm, page, onBack = back) else ProfileScreen(
                    vm, page, { listing -> openWorkInHome(homeWorkReturn, vm, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, listing, HomeWorkReturnTarget.TabPage(Tab.Me)) },
                    {}, {}, 0.dp, requestLogin, { searchVisible = true }, { select(Tab.Home) }, { select(Tab.Community) }, {}, { creatorSection = it; creatorVisible = true },
                    { drawerInfoPage.value = DrawerInfoPage.Contact }, 0L, null, {}, {}, true, !sideMenuVisible.value && !searchVisible && !loginVisible,
                )
                else -> Unit
            }
            communityAuthorId.value?.let { authorId ->
                CommunityAuthorProfileOverlay(vm, authorId, { communityAuthorId.value = null }, requestLogin, {}, {
                    pendingMessageAuthorId.value = authorId
                    if (!loggedIn) requestLogin()
                })
            }
            if (searchVisible) StoreSearchScreen(vm, { searchVisible = false }, { searchVisible = false; openWork(it) }, { communityAuthorId.value = it })
            vm.postComposerNavigation.page?.let { MainScaffoldPostComposerPage(vm, it) }
            // The report form over the pages, as the full shell hosts it (MainScaffoldContentBody).
            vm.contentReportUiState.collectAsState().value.let { r -> r.target?.let { ContentReportDialog(it, r.requestKey, r.busy, r.error, r.receipt, vm::dismissContentReport, vm::submitContentReport) } }
            if (creatorVisible) CreatorStudioScreen(
                vm, vm.loggedIn.collectAsState().value, vm.profile.collectAsState().value, creatorSection,
                { creatorVisible = false }, requestLogin, {}, {}, {}, { _, _ -> },
            )
            AppSideMenuOverlay(
                visible = sideMenuVisible.value,
                loggedIn = loggedIn,
                nickname = profile?.nickname.orEmpty(),
                username = profile?.username.orEmpty(),
                avatarUrl = profile?.avatarUrl,
                unreadCount = vm.notificationUnreadCount.collectAsState().value,
                messages = vm.systemMessages.collectAsState().value,
                works = AppSettings.frequentWorks.collectAsState().value,
                onClose = { sideMenuVisible.value = false },
                onMe = { sideMenuVisible.value = false; select(Tab.Me) },
                onCommunity = { sideMenuVisible.value = false; select(Tab.Community) },
                onRanking = { sideMenuVisible.value = false; select(Tab.Ranking) },
                onNotifications = { sideMenuVisible.value = false; select(Tab.Messages) },
                onActivities = { sideMenuVisible.value = false; openActivities(competitionNavigation, null, activitiesVisible) },
                onFrequentWorks = { sideMenuVisible.value = false },
                onHome = { sideMenuVisible.value = false; select(Tab.Home) },
                onSearch = { sideMenuVisible.value = false; searchVisible = true },
                onWork = { sideMenuVisible.value = false },
                onCreator = { sideMenuVisible.value = false; creatorSection = CreatorStudioSection.Overview; creatorVisible = true },
                onCreatorDeployments = { sideMenuVisible.value = false; creatorSection = CreatorStudioSection.Deployments; creatorVisible = true },
                onContact = { sideMenuVisible.value = false; drawerInfoPage.value = DrawerInfoPage.Contact },
                onAbout = { sideMenuVisible.value = false; drawerInfoPage.value = DrawerInfoPage.About },
                onSettings = { settingsVisible = true },
            )
            AnimatedPageOverlay(if (activitiesVisible.value) Unit else null) {
                WovoonActivitiesScreen(
                    onClose = { activitiesVisible.value = false },
                    onPublish = { activitiesVisible.value = false; creatorSection = CreatorStudioSection.Publish; creatorVisible = true },
                    navigation = competitionNavigation,
                    onOpenWork = { listing ->
                        activitiesVisible.value = false
                        openWorkInHome(homeWorkReturn, vm, tabState, tabHistory, discoveryCategoriesVisible, retainedTabs, listing, HomeWorkReturnTarget.TabPage(tab))
                    },
                    currentUserId = profile?.id?.toString()?.takeIf { loggedIn },
                    onLogin = requestLogin,
                    vm = vm,
                )
            }
            AnimatedPageOverlay(drawerInfoPage.value) { DrawerInfoScreen(it, Modifier.fillMaxSize()) { drawerInfoPage.value = null } }
            AnimatedPageOverlay(if (settingsVisible) Unit else null) { AppSettingsScreen(Modifier.fillMaxSize()) { settingsVisible = false } }
            if (loginVisible) LoginScreen(vm, { loginVisible = false }, { loginVisible = false })
            if (guestUpgradeRequested) GuestPhoneDialog(vm, { vm.runtime?.authStore?.dismissGuestUpgrade() }) { session -> vm.runtime?.authStore?.save(session) }
            WorkPlayerHost(vm.workPlayer)
            MobileAdPlacementHost(vm)
            val playerVisible = vm.workPlayer.state.collectAsState().value != null
            val legal = vm.legalConsent.collectAsState().value
            val compliance = vm.compliance.state.collectAsState().value
            // As the full shell: the legal gate not while a work runs; the real-name gate while a run asks for it;
            // announcements once neither gate holds.
            if (!playerVisible) MainScaffoldLegalConsentGate(vm)
            if (compliance.verificationRequested && compliance.gateRequired) MainScaffoldComplianceGate(vm)
            if (announcementInbox?.presentation != null && !playerVisible && !loginVisible && legal.accepted && !legal.checking &&
                !(compliance.verificationRequested && compliance.gateRequired)) AnnouncementsDialog(announcementInbox)
        }
    }
}
