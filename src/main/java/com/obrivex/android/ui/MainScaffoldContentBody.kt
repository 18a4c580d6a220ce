/*
 * Composes the main app shell inside a BoxWithConstraints. From dozens of shared state holders it
 * works out the status-bar icon tone, whether the bottom navigation shows and whether page swiping
 * is allowed. It then draws a scaffold holding either the creator studio or the tab content, with
 * a stack of overlays above it. Every flag is owned by the caller and passed in as State or
 * MutableState, and the body only reads and writes those holders. The only state it keeps itself
 * is motion bookkeeping and premeasure records held in remember. Each composition pushes the
 * current page, width, density and the prepare/select callbacks into MainPageSwipeState through
 * SideEffect, so the swipe gesture always acts on the latest committed values. Overlays are drawn
 * in a fixed order after the scaffold, which decides their stacking, and zIndex lifts activities
 * and settings.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AuthStore
import com.obrivex.android.platform.ContentReportRequest
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.UserProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Takes every input as a constructor property so the large composable body can run as
 * invoke(scope). Plain values such as communityDetailVisible, messageUnreadCount and guestAccount
 * are fixed when the instance is built. State and MutableState properties are read during
 * composition, so changes to them recompose the body.
 */
internal class MainScaffoldContentBody(
    private val appVm: AppViewModel,
    private val onDarkStatusBarChanged: (Boolean) -> Unit,
    private val communityDetailVisible: Boolean,
    private val announcementInbox: AnnouncementInbox?,
    private val pageSwipe: MainPageSwipeState,
    private val navigationDensity: Density,
    private val directChatTarget: State<DirectChatTarget?>,
    private val messageCategoryEntry: MutableState<String?>,
    private val messageAccessAllowed: Boolean,
    private val loginVisible: MutableState<Boolean>,
    private val profileForeground: State<Boolean>,
    private val playerVisible: State<Boolean>,
    private val homeCommentListing: MutableState<AppListing?>,
    private val sideMenuVisible: MutableState<Boolean>,
    private val commentsFullscreen: MutableState<Boolean>,
    private val searchVisible: MutableState<Boolean>,
    private val creatorStudioVisible: MutableState<Boolean>,
    private val entrySettingsVisible: MutableState<Boolean>,
    private val frequentWorksVisible: MutableState<Boolean>,
    private val activitiesVisible: MutableState<Boolean>,
    private val drawerInfoPage: MutableState<DrawerInfoPage?>,
    private val profileSettingsVisible: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val homeDarkStatusBar: MutableState<Boolean>,
    private val communityAuthorId: MutableState<String?>,
    private val homeFullscreen: MutableState<Boolean>,
    private val contentReport: State<ContentReportUiState>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val creatorCategoriesVisible: MutableState<Boolean>,
    private val homeMainPageVisible: MutableState<Boolean>,
    private val profileMainPageVisible: MutableState<Boolean>,
    private val categoryHintCompleted: MutableState<Boolean>,
    private val mainNavigationHeight: MutableState<Dp>,
    private val retainedTabs: MutableState<Set<Tab>>,
    private val messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
    private val tabHistory: MutableState<List<Tab>>,
    private val premeasurePage: MutableState<MainPage?>,
    private val creatorPrepared: MutableState<Boolean>,
    private val categoryHintAuth: AuthStore,
    private val categoryHintOwner: String?,
    private val categoryHintProgress: DiscoveryCategoryHintProgress,
    private val internalQa: Boolean,
    private val internalFullQa: Boolean,
    private val loggedIn: State<Boolean>,
    private val competitionNavigation: CompetitionNavigation,
    private val activityInbox: ActivityInbox,
    private val feed: State<List<AppListing>>,
    private val homeWorkReturn: HomeWorkReturnController,
    private val messageUnreadCount: Long,
    private val legacyCreatorVisible: MutableState<Boolean>,
    private val creatorMainPageVisible: MutableState<Boolean>,
    private val creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    private val notificationFocus: MutableState<NotificationCommentFocus?>,
    private val exitApp: () -> Unit,
    private val lastBack: MutableState<Long>,
    private val recommendationComments: RecommendationCommentsState,
    private val communityBackEnabled: Boolean,
    private val messagesBackEnabled: Boolean,
    private val notificationScope: CoroutineScope,
    private val guestUpgradeVisible: Boolean,
    private val officialDiscoveryEntry: MutableLongState,
    private val pendingMessageAuthorId: MutableState<String?>,
    private val returningToActivities: MutableState<Boolean>,
    private val retainedCommentListing: MutableState<AppListing?>,
    private val profile: State<UserProfile?>,
    private val followedCommunityEntry: MutableState<Long>,
    private val pushMessageEntry: MutableLongState,
    private val notificationJob: MutableState<Job?>,
    private val notificationRequest: MutableLongState,
    private val profileSettingsRequest: MutableLongState,
    private val profileSettingsPage: MutableState<String?>,
    private val creatorSectionRequest: MutableIntState,
    private val creatorActiveRoot: MutableState<CreatorStudioSection>,
    private val notificationUnreadCount: State<Long>,
    private val systemMessages: State<List<SystemMessage>>,
    private val frequentWorks: State<List<FrequentWorkItem>>,
    private val guestAccount: Boolean,
    private val announcementLegal: State<LegalConsentUiState>,
    private val announcementCompliance: State<ComplianceUiState>,
    ) {
    // Must be called from a BoxWithConstraints content lambda, because scope.maxWidth and
    // maxHeight drive the window classes, the swipe width and the premeasure invalidation keys.
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
                    val keyboard = rememberKeyboardInset()
                    // Keyboard mode counts only while a comment listing is open; a keyboard inset
                    // above zero with no listing leaves it false.
                    val commentKeyboardMode = keyboard > 0.dp && homeCommentListing.value != null
                    // Because && binds tighter than ||, the shell is immersive when the side menu
                    // is open, or when a comment listing is open and it is either fullscreen or in
                    // keyboard mode. For example, a listing with the keyboard up and fullscreen
                    // off still counts as immersive.
                    val commentShellImmersive = sideMenuVisible.value || homeCommentListing.value != null && (commentsFullscreen.value || commentKeyboardMode)
                    // Any open overlay, including a post composer page or the immersive comment
                    // shell, forces light status-bar icons through the first branch below.
                    val overlayOpen = appVm.postComposerNavigation.page != null || loginVisible.value || searchVisible.value ||
                            creatorStudioVisible.value || entrySettingsVisible.value || frequentWorksVisible.value || activitiesVisible.value ||
                            drawerInfoPage.value != null || profileSettingsVisible.value || commentShellImmersive
                    // The order of the branches matters: an open overlay wins over the player, and
                    // the player forces dark icons. Otherwise a profile-provided preference is
                    // used, and without one icons are dark only on Home with homeDarkStatusBar set
                    // and no author page. For example, Home with homeDarkStatusBar true but
                    // communityAuthorId set to an id gives false.
                    val darkIcons = when {
                        overlayOpen -> false
                        playerVisible.value -> true
                        else -> LocalProfileStatusBar.current?.lightIcons
                            ?: (tab.value == Tab.Home && homeDarkStatusBar.value && communityAuthorId.value == null)
                    }
                    // Keyed on the computed value, so the callback fires once on entering
                    // composition and then once per change, not on every recomposition.
                    LaunchedEffect(darkIcons) { onDarkStatusBarChanged(darkIcons) }
                    // These three window classes only feed the compact flag of the bottom
                    // navigation.
                    val tabletContent = isTabletLandscapeWindow(scope.maxWidth, scope.maxHeight)
                    val tabletPortraitContent = isTabletPortraitWindow(scope.maxWidth, scope.maxHeight)
                    val phoneLandscapeContent = isPhoneLandscapeWindow(scope.maxWidth, scope.maxHeight)
                    val postComposerOpen = appVm.postComposerNavigation.page != null
                    // Creator studio overrides both home fullscreen and an open community detail,
                    // so navigation stays visible in the studio. For example, on Home with
                    // homeFullscreen true and the studio closed, the third clause is false and
                    // navigation is hidden.
                    val showNavigation = !postComposerOpen && !playerVisible.value && (creatorStudioVisible.value || tab.value != Tab.Home || !homeFullscreen.value) &&
                            (homeCommentListing.value == null || !commentsFullscreen.value) &&
                            (creatorStudioVisible.value || !communityDetailVisible) &&
                            !frequentWorksVisible.value && !activitiesVisible.value &&
                            drawerInfoPage.value == null && !profileSettingsVisible.value &&
                            !sideMenuVisible.value &&
                            // 直连聊天打开时隐藏底部导航。
                            (tab.value != Tab.Messages || directChatTarget.value == null)
                    // Tabs without a MainPage branch fall to null, for example Messages or
                    // Ranking, and so does the open creator studio. A null page disables both
                    // swiping and premeasuring below.
                    val currentPage = if (creatorStudioVisible.value) null else when (tab.value) {
                        Tab.Home -> MainPage.Home
                        Tab.Discover -> MainPage.Discover
                        Tab.Community -> MainPage.Community
                        Tab.More -> MainPage.More
                        Tab.Me -> MainPage.Me
                        else -> null
                    }
                    // 创作中心使用主界面页码之外的独立方向。
                    val motionTargetIndex = if (creatorStudioVisible.value) {
                        6
                    } else {
                        tab.value.motionIndex
                    }
                    // The transition animates between motion indices.
                    // rememberMainPageMotionHandoff wraps it and is completed from the swipe
                    // select callback before the tab actually changes.
                    val navigationTransition = updateTransition(
                        targetState = motionTargetIndex,
                        label = "mainPageNavigation",
                    )
                    val navigationHandoff = rememberMainPageMotionHandoff(navigationTransition)
                    // 记录每一跳的起止方向。
                    val motionSourceIndex = remember { mutableIntStateOf(motionTargetIndex) }
                    val motionTurnoverDirections = remember { mutableStateOf(setOf(motionTargetIndex)) }
                    // Runs only after a composition is committed. When the target changed, both
                    // endpoints of the hop are added to the set and the source advances. For
                    // example, with indices 1 then 3 the set grows from {1} to {1, 3}, and a
                    // further jump to 4 before settling gives {1, 3, 4}.
                    SideEffect {
                        if (motionSourceIndex.intValue != motionTargetIndex) {
                            motionTurnoverDirections.value = motionTurnoverDirections.value +
                                motionSourceIndex.intValue + motionTargetIndex
                            motionSourceIndex.intValue = motionTargetIndex
                        }
                    }
                    // Reading these in composition turns them into effect keys, so the effect
                    // below re-runs as the transition starts, progresses and finishes.
                    val motionCurrentDirection = navigationTransition.currentState
                    val motionTargetDirection = navigationTransition.targetState
                    val motionInFlight = navigationTransition.isRunning
                    // The check reads the transition live rather than the captured keys. If a
                    // newer hop has already begun, the set keeps accumulating until that one
                    // settles.
                    LaunchedEffect(motionCurrentDirection, motionTargetDirection, motionInFlight) {
                        // 转场落定后只保留目标方向。
                        if (!navigationTransition.isRunning && navigationTransition.currentState == motionTargetIndex) {
                            motionTurnoverDirections.value = setOf(motionTargetIndex)
                        }
                    }
                    // Swiping needs visible navigation, a main page, and no comment listing,
                    // search, login, entry settings, author page or pending content report.
                    val pageSwipeAvailable = showNavigation && currentPage != null &&
                        homeCommentListing.value == null && !searchVisible.value &&
                        !loginVisible.value && !entrySettingsVisible.value &&
                        communityAuthorId.value == null && contentReport.value.target == null
                    // A pending announcement presentation blocks swiping, the same presentation
                    // that shows AnnouncementsDialog at the end.
                    val categoricalGateOpen = announcementInbox?.presentation != null
                    // Home and Me count as covered when their main page isn't the visible one. An
                    // open discovery or creator category panel also blocks swiping.
                    val categoricalChromeOpen = discoveryCategoriesVisible.value ||
                        creatorCategoriesVisible.value ||
                        (currentPage == MainPage.Home && !homeMainPageVisible.value) ||
                        (currentPage == MainPage.Me && !profileMainPageVisible.value)
                    val trustedPageSwipeAvailable = pageSwipeAvailable && !categoricalGateOpen && !categoricalChromeOpen
                    // The hint needs a measured navigation bar; mainNavigationHeight stays 0.dp
                    // until onSizeChanged first reports a height. It is also hidden while a swipe
                    // preview is in progress.
                    val categoryHintVisible = !categoryHintCompleted.value && currentPage == MainPage.Discover &&
                        trustedPageSwipeAvailable && profileForeground.value &&
                        mainNavigationHeight.value > 0.dp && pageSwipe.preview == null
                    // Publishing in SideEffect means pageSwipe only ever sees values from a
                    // committed composition, and the callbacks capture that composition's holders.
                    SideEffect {
                        // A null page disables swiping; a main page, its width and density
                        // are published by the motion callback below.
                        pageSwipe.current = currentPage
                        // The when has no else branch, so it must stay exhaustive over MainPage,
                        // and adding a page entry needs a branch here. Adding to the set ignores
                        // duplicates, so preparing the same destination twice changes nothing.
                        pageSwipe.prepare = { destination ->
                            val destinationTab = when (destination) {
                                MainPage.Home -> Tab.Home
                                MainPage.Discover -> Tab.Discover
                                MainPage.Community -> Tab.Community
                                MainPage.More -> Tab.More
                                MainPage.Me -> Tab.Me
                            }
                            retainedTabs.value = retainedTabs.value + destinationTab
                        }
                        // The motion handoff is completed before selectMainPage changes the tab,
                        // and the full set of navigation holders is handed over so the swipe path
                        // shares the tab-selection logic.
                        pageSwipe.select = { destination ->
                            navigationHandoff.complete(destination)
                            selectMainPage(
                                discoveryCategoriesVisible,
                                creatorCategoriesVisible,
                                creatorStudioVisible,
                                appVm,
                                messageAccessAllowed,
                                directChatTarget,
                                messagesEntryPoint,
                                messageCategoryEntry,
                                returnToMessagesAfterLogin,
                                loginVisible,
                                tab,
                                tabHistory,
                                retainedTabs,
                                destination,
                            )
                        }
                    }
                    // The swipe's settle callback, also run after each committed composition
                    // on a main page (MainScaffoldContent18.contentAction).
                    val motionDp = remember { mutableStateOf<Dp?>(null) }
                    val motionFloat = remember { mutableStateOf<Float?>(null) }
                    val motionSpan = remember { mutableStateOf(0f) }
                    val motionTouch = remember { mutableStateOf<Offset?>(null) }
                    if (currentPage != null) {
                        SideEffect(
                            MainScaffoldContentMotionLambda(
                                pageSwipe, currentPage, navigationDensity, scope, motionDp, navigationHandoff, motionDp,
                                motionFloat, motionFloat, appVm, homeDarkStatusBar.value, profileForeground, motionSpan,
                                motionSpan, motionFloat, motionFloat, motionFloat, motionTouch,
                            ),
                        )
                    }
                    // 页面、尺寸或前台状态变化时中断进行中的滑动。
                    LaunchedEffect(currentPage, trustedPageSwipeAvailable, scope.maxWidth, profileForeground.value) {
                        // A LaunchedEffect also runs when it enters composition, so
                        // pageSwipe.reset() is called once when this body first appears, as well
                        // as on each key change.
                        pageSwipe.reset()
                    }
                    // 窗口尺寸或字体变化后，已预测量的页面需要重新测量。
                    val premeasuredPages = remember(scope.maxWidth, scope.maxHeight, navigationDensity.density, navigationDensity.fontScale) {
                        // A plain mutable set, not snapshot state. Adding to it never recomposes;
                        // it only records which pages were already offered for premeasure under
                        // the current size and font keys.
                        mutableSetOf<MainPage>()
                    }
                    LaunchedEffect(
                        currentPage,
                        profileForeground.value,
                        trustedPageSwipeAvailable,
                        scope.maxWidth,
                        scope.maxHeight,
                        navigationDensity.density,
                        navigationDensity.fontScale,
                    ) {
                        // Clearing first means a premeasure request lasts only until the next key
                        // change, and an early return leaves nothing requested. pageSwipe.preview
                        // is read here at launch time and is not a key.
                        premeasurePage.value = null
                        if (!trustedPageSwipeAvailable || currentPage == null || !profileForeground.value || pageSwipe.preview != null) {
                            return@LaunchedEffect
                        }
                        // Picks the first MainPage entry in declaration order that is neither
                        // current nor already recorded. For example, on Discover with an empty
                        // set, Home is picked. After moving to Home, Home is skipped as current
                        // and Discover is picked. Once every other page is recorded, nothing is
                        // requested.
                        val next = MainPage.entries.firstOrNull { it != currentPage && it !in premeasuredPages }
                            ?: return@LaunchedEffect
                        premeasuredPages += next
                        premeasurePage.value = next
                    }
                    // Closes both category panels whenever navigation hides or search, login or
                    // the player appears. It re-checks on each key change and once on entry.
                    LaunchedEffect(showNavigation, searchVisible.value, loginVisible.value, playerVisible.value) {
                        if (!showNavigation || searchVisible.value || loginVisible.value || playerVisible.value) {
                            discoveryCategoriesVisible.value = false
                            creatorCategoriesVisible.value = false
                        }
                    }
                    // A tab asked for without history (AppViewModel.selectTabSilently) is turned to once.
                    val silentTab = appVm.silentTab.collectAsState().value
                    LaunchedEffect(silentTab) {
                        silentTab?.let { target ->
                            switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, target, recordHistory = false)
                            appVm.selectTabSilently(null)
                        }
                    }
                    // Opening the studio closes the discovery panel and latches creatorPrepared to
                    // true; nothing here resets it. Closing the studio closes the creator panel.
                    // The effect also runs on entry, so the creator panel is cleared at start
                    // whenever the studio is hidden.
                    LaunchedEffect(creatorStudioVisible.value) {
                        if (creatorStudioVisible.value) {
                            discoveryCategoriesVisible.value = false
                            creatorPrepared.value = true
                        } else {
                            creatorCategoriesVisible.value = false
                        }
                    }
                    // Converted with navigationDensity so the swipe modifier and the measured bar
                    // height use the same density.
                    val navigationHeightPx = with(navigationDensity) { mainNavigationHeight.value.toPx() }
                    // The outer Box carries the swipe gesture and hosts everything below,
                    // including every overlay, until its closing brace at the end of the body.
                    Box(Modifier.fillMaxSize().mainPageSwipe(pageSwipe, trustedPageSwipeAvailable, navigationHeightPx)) {
                    // The Scaffold is transparent, so this canvas fill is the backdrop behind both
                    // the content and the navigation bar.
                    Box(Modifier.fillMaxSize().background(AppPalette.canvas))
                    // The graphics layer is remembered per composition, and the backdrop wrapping
                    // it is rebuilt only if the layer instance changes.
                    val navigationLayer = rememberGraphicsLayer()
                    val navigationBackdrop = remember(navigationLayer) { NavigationBackdrop(navigationLayer) }
                    Scaffold(
                        containerColor = Color.Transparent,
                        bottomBar = {
                            if (showNavigation) {
                                // Compact layout is used for either tablet orientation and for
                                // phone landscape.
                                // The bar's measured height is written back in dp, where it
                                // feeds the hint threshold, the hint's bottom padding and the
                                // swipe pixel height.
                                BottomNavigationContent(
                                    showNavigation, navigationBackdrop, navigationDensity, tabletPortraitContent,
                                    phoneLandscapeContent, messageUnreadCount, categoryHintAuth, categoryHintOwner,
                                    categoryHintCompleted, categoryHintProgress, appVm, directChatTarget, messageCategoryEntry,
                                    messageAccessAllowed, loginVisible, this@Box, categoryHintVisible, tabletContent, tab,
                                    discoveryCategoriesVisible, creatorCategoriesVisible, creatorStudioVisible,
                                    mainNavigationHeight, pageSwipe, messagesEntryPoint, returnToMessagesAfterLogin,
                                    tabHistory, retainedTabs, legacyCreatorVisible, creatorMainPageVisible,
                                    creatorStudioInitialSection,
                                ).Content()
                            }
                        },
                    ) { paddingValues ->
                        if (creatorStudioVisible.value) {
                            // The studio replaces the tab content entirely. onSectionChange keeps
                            // creatorActiveRoot in step with the studio, and onBack only clears
                            // the visibility flag.
                            Box(Modifier.padding(paddingValues)) {
                            CreatorStudioScreen(
                                vm = appVm,
                                loggedIn = loggedIn.value,
                                profile = profile.value,
                                initialSection = creatorStudioInitialSection.value,
                                sectionRequest = creatorSectionRequest.intValue,
                                onActiveRootChange = { creatorActiveRoot.value = it },
                                onClose = { creatorStudioVisible.value = false },
                                onRequireLogin = {
                                    creatorStudioVisible.value = false
                                    loginVisible.value = true
                                },
                                onOpenSettings = { entrySettingsVisible.value = true },
                                openWork = { work -> appVm.workPlayer.open(WorkPlayRequest(work.id.toString(), work.title, work.coverUrl)) },
                                onOpenWorkPlayer = appVm.workPlayer::open,
                                onOpenWork = { work, returnSection ->
                                    creatorStudioVisible.value = false
                                    openWorkInHome(
                                        homeWorkReturn, appVm, tab, tabHistory, discoveryCategoriesVisible, retainedTabs,
                                        workDetailReference(work.id.toString(), work.title, coverUrl = work.coverUrl),
                                        HomeWorkReturnTarget.CreatorStudio(tab.value, returnSection),
                                    )
                                },
                            )
                            }
                        } else {
                            // The retained tab pages take the scaffold padding; each tab keeps its
                            // page composed once visited, and the swipe preview moves them.
                            MainScaffoldPaddedContent(
                                showNavigation, navigationBackdrop, navigationTransition, pageSwipe, appVm,
                                announcementInbox, retainedTabs, tab, creatorStudioVisible, navigationHandoff,
                                profileForeground, playerVisible, sideMenuVisible, searchVisible, loginVisible,
                                frequentWorksVisible, activitiesVisible, drawerInfoPage, profileSettingsVisible,
                                communityAuthorId, homeCommentListing, commentsFullscreen, contentReport,
                                notificationFocus, motionTurnoverDirections, premeasurePage, loggedIn, directChatTarget,
                                exitApp, tabHistory, discoveryCategoriesVisible, lastBack, messageUnreadCount,
                                activityInbox, competitionNavigation, messageCategoryEntry, messageAccessAllowed,
                                homeWorkReturn, feed, recommendationComments, showNavigation, communityBackEnabled,
                                messagesBackEnabled, notificationScope, guestUpgradeVisible, legacyCreatorVisible,
                                creatorMainPageVisible, creatorCategoriesVisible, messagesEntryPoint,
                                returnToMessagesAfterLogin, officialDiscoveryEntry, pendingMessageAuthorId,
                                trustedPageSwipeAvailable, homeFullscreen, returningToActivities,
                                creatorStudioInitialSection, homeDarkStatusBar, homeMainPageVisible,
                                retainedCommentListing, profile, followedCommunityEntry, pushMessageEntry,
                                notificationJob, notificationRequest, entrySettingsVisible, profileSettingsRequest,
                                profileSettingsPage, profileMainPageVisible, creatorPrepared, mainNavigationHeight,
                                creatorSectionRequest, creatorActiveRoot,
                            )(paddingValues)
                        }
                    }
                    // The hint is aligned inside the outer Box and sits 4.dp above the measured
                    // navigation bar.
                    if (categoryHintVisible) {
                        DiscoveryCategoryHint(
                            onDismiss = remember(categoryHintOwner, categoryHintCompleted) {
                                CategoryHintCompletion(
                                    categoryHintAuth,
                                    categoryHintOwner,
                                    categoryHintProgress,
                                    categoryHintCompleted,
                                )
                            },
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = mainNavigationHeight.value + 4.dp),
                        )
                    }
                    // The QA notice is hidden while Home is fullscreen.
                    if (internalQa && !homeFullscreen.value) {
                        InternalQaNotice(
                            full = internalFullQa,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .statusBarsPadding()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                    // The side menu is always composed and takes its visibility as a flag. Every
                    // action except onSettings closes the menu first; settings opens over it at
                    // zIndex 40 and leaves sideMenuVisible unchanged.
                    AppSideMenuOverlay(
                        visible = sideMenuVisible.value,
                        loggedIn = loggedIn.value,
                        nickname = profile.value?.nickname.orEmpty(),
                        username = profile.value?.username.orEmpty(),
                        avatarUrl = profile.value?.avatarUrl,
                        unreadCount = notificationUnreadCount.value,
                        messages = systemMessages.value,
                        works = frequentWorks.value,
                        onClose = { sideMenuVisible.value = false },
                        onMe = {
                            sideMenuVisible.value = false
                            if (loggedIn.value) {
                                // Logged-in users go to the Me tab through the shared tab
                                // selection; otherwise the login overlay is requested in place
                                // instead of changing tabs.
                                selectTab(
                                    appVm,
                                    messageAccessAllowed,
                                    directChatTarget,
                                    messagesEntryPoint,
                                    messageCategoryEntry,
                                    returnToMessagesAfterLogin,
                                    loginVisible,
                                    tab,
                                    tabHistory,
                                    discoveryCategoriesVisible,
                                    retainedTabs,
                                    Tab.Me,
                                )
                            } else {
                                // The pending author and return-to-messages holders are passed
                                // along so the login request can record where to continue
                                // afterwards.
                                requestLoginInPlace(pendingMessageAuthorId, returnToMessagesAfterLogin, loginVisible)
                            }
                        },
                        onCommunity = {
                            sideMenuVisible.value = false
                            selectTab(
                                appVm,
                                messageAccessAllowed,
                                directChatTarget,
                                messagesEntryPoint,
                                messageCategoryEntry,
                                returnToMessagesAfterLogin,
                                loginVisible,
                                tab,
                                tabHistory,
                                discoveryCategoriesVisible,
                                retainedTabs,
                                Tab.Community,
                            )
                        },
                        onRanking = {
                            sideMenuVisible.value = false
                            switchTab(tab, tabHistory, appVm, discoveryCategoriesVisible, retainedTabs, Tab.Ranking)
                        },
                        onNotifications = {
                            sideMenuVisible.value = false
                            NotificationsFromDrawerAction(
                                appVm,
                                messageAccessAllowed,
                                messagesEntryPoint,
                                messageCategoryEntry,
                                directChatTarget,
                                returnToMessagesAfterLogin,
                                loginVisible,
                                tab,
                                tabHistory,
                                discoveryCategoriesVisible,
                                retainedTabs,
                            )()
                        },
                        onActivities = {
                            sideMenuVisible.value = false
                            openActivities(competitionNavigation, activityInbox, activitiesVisible)
                        },
                        onFrequentWorks = {
                            sideMenuVisible.value = false
                            frequentWorksVisible.value = true
                        },
                        onHome = {
                            sideMenuVisible.value = false
                            selectTab(
                                appVm,
                                messageAccessAllowed,
                                directChatTarget,
                                messagesEntryPoint,
                                messageCategoryEntry,
                                returnToMessagesAfterLogin,
                                loginVisible,
                                tab,
                                tabHistory,
                                discoveryCategoriesVisible,
                                retainedTabs,
                                Tab.Home,
                            )
                        },
                        onSearch = { sideMenuVisible.value = false; searchVisible.value = true },
                        onWork = { work ->
                            sideMenuVisible.value = false
                            openFrequentWork(
                                feed,
                                tab,
                                homeWorkReturn,
                                appVm,
                                tabHistory,
                                discoveryCategoriesVisible,
                                retainedTabs,
                                work,
                            )
                        },
                        onCreator = {
                            legacyCreatorVisible.value = true
                            sideMenuVisible.value = false
                            creatorStudioInitialSection.value = CreatorStudioSection.Overview
                            creatorStudioVisible.value = true
                        },
                        onCreatorDeployments = {
                            legacyCreatorVisible.value = true
                            sideMenuVisible.value = false
                            creatorStudioInitialSection.value = CreatorStudioSection.Deployments
                            creatorStudioVisible.value = true
                        },
                        onContact = { sideMenuVisible.value = false; drawerInfoPage.value = DrawerInfoPage.Contact },
                        onAbout = { sideMenuVisible.value = false; drawerInfoPage.value = DrawerInfoPage.About },
                        onSettings = { entrySettingsVisible.value = true },
                    )
                    // Each overlay takes a nullable value, here Unit while the flag is set and
                    // null otherwise. Overlays without zIndex stack in the order they are drawn.
                    val frequentWorksContent = remember(appVm, messageAccessAllowed) {
                        FrequentWorksSection(
                            frequentWorksVisible, feed, homeWorkReturn, appVm, directChatTarget, messageCategoryEntry,
                            messageAccessAllowed, loginVisible, frequentWorks, tab, tabHistory, discoveryCategoriesVisible,
                            retainedTabs, messagesEntryPoint, returnToMessagesAfterLogin,
                        )
                    }
                    AnimatedPageOverlay(if (frequentWorksVisible.value) Unit else null) { frequentWorksContent(it) }
                    // zIndex 24 lifts activities above the sibling overlays that have no zIndex,
                    // wherever it sits in drawing order.
                    // Called on its own type, as the login's content below.
                    val activitiesContent = remember(appVm, guestAccount) {
                        MainScaffoldContentActivities(
                            competitionNavigation, homeWorkReturn, appVm, loginVisible, profile, guestAccount, loggedIn,
                            activitiesVisible, legacyCreatorVisible, creatorStudioInitialSection, creatorStudioVisible,
                            returningToActivities, tab, tabHistory, discoveryCategoriesVisible, retainedTabs,
                            pendingMessageAuthorId, returnToMessagesAfterLogin,
                        )
                    }
                    AnimatedPageOverlay(if (activitiesVisible.value) Unit else null, Modifier.zIndex(24f)) { activitiesContent(it) }
                    // The selected info page itself is the overlay's value and is handed to the
                    // content; clearing it to null closes the screen.
                    // Contact asks for the login over the page; both pages close by clearing it.
                    val drawerInfoContent = remember(appVm) {
                        DrawerInfoPageContent(appVm, loginVisible, drawerInfoPage, pendingMessageAuthorId, returnToMessagesAfterLogin)
                    }
                    AnimatedPageOverlay(drawerInfoPage.value) { drawerInfoContent(it) }
                    // zIndex 40 keeps settings above the activities overlay and the still-open
                    // side menu.
                    AnimatedPageOverlay(
                        if (entrySettingsVisible.value) Unit else null,
                        Modifier.zIndex(40f),
                    ) {
                        AppSettingsScreen(
                            modifier = Modifier.fillMaxSize(),
                            onBack = { entrySettingsVisible.value = false },
                        )
                    }
                    // The author id both opens the overlay and feeds the screen. Search can set
                    // it, which opens this page from the search results.
                    AnimatedPageOverlay(communityAuthorId.value) { authorId ->
                        CommunityAuthorOverlayContent(
                            authorId, appVm, loginVisible, homeWorkReturn, messageAccessAllowed, messageCategoryEntry,
                            playerVisible, communityAuthorId, pendingMessageAuthorId, returnToMessagesAfterLogin, tab,
                            tabHistory, discoveryCategoriesVisible, retainedTabs, messagesEntryPoint,
                        )
                    }
                    // Reading the target once into a local lets the null check smart-cast it for
                    // the dialog.
                    val reportTarget = contentReport.value.target
                    if (reportTarget != null) {
                        // Dismissal and submission go to the view model, which updates
                        // contentReport and so hides or refreshes this dialog.
                        ContentReportDialog(
                            target = reportTarget,
                            requestKey = contentReport.value.requestKey,
                            busy = contentReport.value.busy,
                            error = contentReport.value.error,
                            receipt = contentReport.value.receipt,
                            onDismiss = appVm::dismissContentReport,
                            onSubmit = { request: ContentReportRequest -> appVm.submitContentReport(request) },
                        )
                    }
                    // Login and search are drawn after the earlier overlays, so at equal zIndex
                    // they cover them.
                    // Called on its own type: the class isn't a composable lambda that the overlay can invoke.
                    val loginContent = remember(appVm) { LoginDialogContent(appVm, loginVisible, pendingMessageAuthorId, returnToMessagesAfterLogin) }
                    AnimatedPageOverlay(if (loginVisible.value) Unit else null) { loginContent(it) }
                    val searchContent = remember(appVm) {
                        SearchScreenContent(appVm, homeWorkReturn, searchVisible, tab, tabHistory, discoveryCategoriesVisible, retainedTabs, communityAuthorId)
                    }
                    AnimatedPageOverlay(if (searchVisible.value) Unit else null) { searchContent(it) }
                    // A white strip the height of the status bar backs the light icons chosen for
                    // the immersive comment shell. It is skipped when login or search covers the
                    // screen.
                    if (commentShellImmersive && !loginVisible.value && !searchVisible.value) {
                        Spacer(
                            Modifier
                                .fillMaxWidth()
                                .windowInsetsTopHeight(WindowInsets.statusBars)
                                .background(Color.White),
                        )
                    }
                    // The legal consent gate isn't composed at all while the player is visible.
                    if (!playerVisible.value) {
                        MainScaffoldLegalConsentGate(appVm)
                    }
                    // The real-name sheet shows only while a run asks for it.
                    if (announcementCompliance.value.verificationRequested && announcementCompliance.value.gateRequired) {
                        MainScaffoldComplianceGate(appVm)
                    }
                    // Announcements wait until legal consent is accepted and no longer checking,
                    // and until compliance either isn't requested or isn't gating. For example,
                    // verificationRequested true with gateRequired true keeps the dialog hidden.
                    if (
                        announcementInbox?.presentation != null &&
                        !playerVisible.value &&
                        !loginVisible.value &&
                        announcementLegal.value.accepted &&
                        !announcementLegal.value.checking &&
                        (!announcementCompliance.value.verificationRequested || !announcementCompliance.value.gateRequired)
                    ) {
                        // Keying on the inbox instance discards the dialog's remembered state when
                        // a different inbox is passed in.
                        key(announcementInbox) {
                            AnnouncementsDialog(announcementInbox)
                        }
                    }
                    }

    }
}
