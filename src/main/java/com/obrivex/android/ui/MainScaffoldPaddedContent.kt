/*
 * Lays out the main screen's content area inside the scaffold padding. Retained tab pages stay
 * composed and stacked in one box, and a creator workspace layer sits above them. Each page slides
 * sideways by its own animated position, and all positions come from one shared navigation
 * transition. For each tab the code works out whether the page is active, whether a swipe is
 * previewing it and whether it is on screen. It then decides whether the page may own the status
 * bar and play video, and publishes these flags through composition locals before calling
 * MainScaffoldTabContent. Read-only states are unwrapped here, while MutableState holders are
 * passed on whole so child content can write navigation state back.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.UserProfile
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds the main screen's shared navigation, overlay and inbox state as constructor values and
 * keeps no state of its own; it is used by invoking it as a composable with the scaffold padding.
 * Plain Boolean, Long and Dp-free values are fixed for one instance, so they only change when a
 * new instance is built. State holders, in contrast, are read again on each composition.
 */
internal class MainScaffoldPaddedContent(
    private val bottomNavigationVisible: Boolean,
    private val navigationBackdrop: NavigationBackdrop,
    private val navigationMotion: Transition<Int>,
    private val pageSwipe: MainPageSwipeState,
    private val appVm: AppViewModel,
    private val announcementInbox: AnnouncementInbox?,
    private val retainedTabs: MutableState<Set<Tab>>,
    private val tab: MutableState<Tab>,
    private val creatorStudioVisible: MutableState<Boolean>,
    private val gestureHandoff: MainPageMotionHandoff,
    private val profileForeground: State<Boolean>,
    private val playerVisible: State<Boolean>,
    private val sideMenuVisible: MutableState<Boolean>,
    private val searchVisible: MutableState<Boolean>,
    private val loginVisible: MutableState<Boolean>,
    private val frequentWorksVisible: MutableState<Boolean>,
    private val activitiesVisible: MutableState<Boolean>,
    private val drawerInfoPage: MutableState<DrawerInfoPage?>,
    private val profileSettingsVisible: MutableState<Boolean>,
    private val communityAuthorId: MutableState<String?>,
    private val homeCommentListing: MutableState<AppListing?>,
    private val commentsFullscreen: MutableState<Boolean>,
    private val contentReport: State<ContentReportUiState>,
    private val notificationFocus: MutableState<NotificationCommentFocus?>,
    private val motionParticipants: MutableState<Set<Int>>,
    private val premeasurePage: MutableState<MainPage?>,
    private val loggedIn: State<Boolean>,
    private val directChatTarget: State<DirectChatTarget?>,
    private val exitApp: () -> Unit,
    private val tabHistory: MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val lastBack: MutableState<Long>,
    private val messageUnreadCount: Long,
    private val activityInbox: ActivityInbox,
    private val competitionNavigation: CompetitionNavigation,
    private val messageCategoryEntry: MutableState<String?>,
    private val messageAccessAllowed: Boolean,
    private val homeWorkReturn: HomeWorkReturnController,
    private val feed: State<List<AppListing>>,
    private val recommendationComments: RecommendationCommentsState,
    private val navigationVisible: Boolean,
    private val communityBackEnabled: Boolean,
    private val messagesBackEnabled: Boolean,
    private val notificationScope: CoroutineScope,
    private val guestUpgradeVisible: Boolean,
    private val legacyCreatorVisible: MutableState<Boolean>,
    private val creatorMainPageVisible: MutableState<Boolean>,
    private val creatorCategoriesVisible: MutableState<Boolean>,
    private val messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
    private val officialDiscoveryEntry: MutableLongState,
    private val pendingMessageAuthorId: MutableState<String?>,
    private val mainSwipeEnabled: Boolean,
    private val homeFullscreen: MutableState<Boolean>,
    private val returningToActivities: MutableState<Boolean>,
    private val creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    private val homeDarkStatusBar: MutableState<Boolean>,
    private val homeMainPageVisible: MutableState<Boolean>,
    private val retainedCommentListing: MutableState<AppListing?>,
    private val profile: State<UserProfile?>,
    private val followedCommunityEntry: MutableState<Long>,
    private val pushMessageEntry: MutableLongState,
    private val notificationJob: MutableState<Job?>,
    private val notificationRequest: MutableLongState,
    private val entrySettingsVisible: MutableState<Boolean>,
    private val profileSettingsRequest: MutableLongState,
    private val profileSettingsPage: MutableState<String?>,
    private val profileMainPageVisible: MutableState<Boolean>,
    private val creatorPrepared: MutableState<Boolean>,
    private val mainNavigationHeight: MutableState<Dp>,
    private val creatorSectionRequest: MutableIntState,
    private val creatorActiveRoot: MutableState<CreatorStudioSection>,
) {
        // Only the bottom edge of the padding is used; top, start and end are ignored. The content
        // is never padded here: tabs receive the bottom inset as bottomInset, and the creator
        // layer pads itself by mainNavigationHeight instead.
        @Composable
        operator fun invoke(padding: PaddingValues) {
            // With the bottom navigation hidden, tabs get no inset at all; for example, a 56.dp
            // scaffold bottom padding becomes 0.dp.
            val retainedBottomPadding = if (bottomNavigationVisible) padding.calculateBottomPadding() else 0.dp
            // Clipping stops pages that are translated to the side from drawing outside the
            // content area. The backdrop source modifier is attached only while the bottom
            // navigation is shown, so the navigation backdrop samples this content only in that
            // case.
            val retainedContentModifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .then(if (bottomNavigationVisible) Modifier.navigationBackdropSource(navigationBackdrop) else Modifier)
            // Tab pages and the creator layer both animate from this same transition, so they
            // always move through the same segment together.
            val retainedNavigationMotion = navigationMotion

            // The Row has a single weighted child, which takes the full width.
            Row(modifier = retainedContentModifier) {
                // Every page is laid out at the same spot in this Box, so the horizontal
                // separation between pages comes only from their animated positions, not from
                // layout.
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // 已保留的标签页常驻组合；消息页只在当前选中或导航动画进行中时保留。
                    Tab.entries.forEach { entry ->
                        if (entry in retainedTabs.value && (entry != Tab.Messages || entry == tab.value || retainedNavigationMotion.isRunning)) {
                            // The current tab counts as inactive while the creator studio is
                            // visible. For example, with tab = Home and the studio open, Home is
                            // inactive, so it can neither claim the status bar nor play video.
                            val isActiveTab = entry == tab.value && !creatorStudioVisible.value
                            // Messages, and any other entry not listed, maps to null, so
                            // previewedPager is always false for it.
                            val pagerPage = when (entry) {
                                Tab.Home -> MainPage.Home
                                Tab.Discover -> MainPage.Discover
                                Tab.Community -> MainPage.Community
                                Tab.More -> MainPage.More
                                Tab.Me -> MainPage.Me
                                else -> null
                            }
                            // True only for the one page that a main-page swipe is currently
                            // previewing; a null preview makes it false for every tab.
                            val previewedPager = pagerPage != null && pageSwipe.preview == pagerPage
                            // The key ties each tab's remembered animation and derived state to
                            // the tab itself. Tabs enter and leave this loop; Messages, for
                            // example, is dropped when it is neither selected nor animating.
                            // Without the key, positional identity would hand one tab's state to
                            // the next tab.
                            key(entry) {
                                // 每个保留页面按导航过渡计算自身的水平位置。
                                val retainedPage by retainedNavigationMotion.animateFloat(
                                    transitionSpec = { gestureHandoff.segmentSpec(this) },
                                    label = "retained${entry.name}",
                                ) { state -> pageMotionPosition(entry.motionIndex, state) }
                                // derivedStateOf makes readers recompose only when this flag
                                // flips, not on every animation frame. The unkeyed remember works
                                // because each key(entry) group holds its own instance. Examples:
                                // positions 0 and 0.5 count as visible, while 1.0, -1.0 and
                                // 0.99995 count as hidden.
                                val retainedPageVisible by remember { derivedStateOf { abs(retainedPage) < 0.9999f } }
                                // 只有当前标签页处于前台且没有任何覆盖层或详情路由时，才由页面接管状态栏。
                                val profileStatusBarEnabled = isActiveTab && profileForeground.value &&
                                    !playerVisible.value &&
                                    appVm.postComposerNavigation.page == null &&
                                    announcementInbox?.presentation == null &&
                                    !sideMenuVisible.value &&
                                    !searchVisible.value &&
                                    !loginVisible.value &&
                                    !creatorStudioVisible.value &&
                                    !frequentWorksVisible.value &&
                                    !activitiesVisible.value &&
                                    drawerInfoPage.value == null &&
                                    !profileSettingsVisible.value &&
                                    communityAuthorId.value == null &&
                                    (homeCommentListing.value == null || !commentsFullscreen.value) &&
                                    contentReport.value.target == null
                                // These locals apply to everything composed inside the tab. The
                                // author-open callback is remembered, so consumers see the same
                                // lambda instance across recompositions. Setting communityAuthorId
                                // through it makes profileStatusBarEnabled false on the next
                                // composition, which also turns off video playback.
                                CompositionLocalProvider(
                                    LocalCommentAuthorOpen provides remember { { authorId: String -> communityAuthorId.value = authorId } },
                                    LocalProfileStatusBarEnabled provides profileStatusBarEnabled,
                                    // 只有当前可交互标签页、详情路由全部收起且没有滑动预览时才允许播放。
                                    LocalVideoPlaybackEnabled provides (profileStatusBarEnabled && pageSwipe.preview == null),
                                    LocalNotificationComment provides notificationFocus.value,
                                ) {
                                    // States passed as .value are read in this scope, so any
                                    // change to them recomposes the tab from here. MutableState
                                    // and MutableLongState holders pass through unchanged, so the
                                    // tab can switch tabs, edit history and open or close
                                    // overlays. profileStatusBarEnabled is supplied both as a
                                    // parameter and as a local.
                                    MainScaffoldTabContent(
                                        active = isActiveTab,
                                        previewing = previewedPager,
                                        entry = entry,
                                        pagerPage = pagerPage,
                                        retainedHandoff = gestureHandoff,
                                        retainedPage = retainedPage,
                                        motionParticipants = motionParticipants,
                                        retainedPageVisible = retainedPageVisible,
                                        premeasurePage = premeasurePage,
                                        pageSwipe = pageSwipe,
                                        loggedIn = loggedIn.value,
                                        directChatTarget = directChatTarget.value,
                                        model = appVm,
                                        exitApp = exitApp,
                                        tabHistory = tabHistory,
                                        discoveryCategoriesVisible = discoveryCategoriesVisible,
                                        tab = tab,
                                        retainedTabs = retainedTabs,
                                        lastBack = lastBack,
                                        profileStatusBarEnabled = profileStatusBarEnabled,
                                        messageUnreadCount = messageUnreadCount,
                                        announcementInbox = announcementInbox,
                                        activityInbox = activityInbox,
                                        bottomInset = retainedBottomPadding,
                                        competitionNavigation = competitionNavigation,
                                        messageCategoryEntry = messageCategoryEntry,
                                        messageAccessAllowed = messageAccessAllowed,
                                        loginVisible = loginVisible,
                                        frequentWorksVisible = frequentWorksVisible,
                                        homeWorkReturn = homeWorkReturn,
                                        feed = feed.value,
                                        recommendationComments = recommendationComments,
                                        navigationVisible = navigationVisible,
                                        communityBackEnabled = communityBackEnabled,
                                        messagesBackEnabled = messagesBackEnabled,
                                        notificationScope = notificationScope,
                                        guestUpgradeVisible = guestUpgradeVisible,
                                        profileForeground = profileForeground.value,
                                        sideMenuVisible = sideMenuVisible,
                                        searchVisible = searchVisible,
                                        activitiesVisible = activitiesVisible,
                                        legacyCreatorVisible = legacyCreatorVisible,
                                        creatorMainPageVisible = creatorMainPageVisible,
                                        creatorCategoriesVisible = creatorCategoriesVisible,
                                        creatorStudioVisible = creatorStudioVisible,
                                        messagesEntryPoint = messagesEntryPoint,
                                        returnToMessagesAfterLogin = returnToMessagesAfterLogin,
                                        drawerInfoPage = drawerInfoPage,
                                        officialDiscoveryEntry = officialDiscoveryEntry,
                                        pendingMessageAuthorId = pendingMessageAuthorId,
                                        homeCommentListing = homeCommentListing,
                                        commentsFullscreen = commentsFullscreen,
                                        mainSwipeEnabled = mainSwipeEnabled,
                                        homeFullscreen = homeFullscreen,
                                        returningToActivities = returningToActivities,
                                        notificationFocus = notificationFocus,
                                        communityAuthorId = communityAuthorId,
                                        creatorStudioInitialSection = creatorStudioInitialSection,
                                        homeDarkStatusBar = homeDarkStatusBar,
                                        homeMainPageVisible = homeMainPageVisible,
                                        retainedCommentListing = retainedCommentListing,
                                        profile = profile.value,
                                        contentReport = contentReport.value,
                                        playerVisible = playerVisible.value,
                                        followedCommunityEntry = followedCommunityEntry,
                                        pushMessageEntry = pushMessageEntry,
                                        notificationJob = notificationJob,
                                        notificationRequest = notificationRequest,
                                        entrySettingsVisible = entrySettingsVisible,
                                        profileSettingsRequest = profileSettingsRequest,
                                        profileSettingsPage = profileSettingsPage,
                                        profileSettingsVisible = profileSettingsVisible,
                                        profileMainPageVisible = profileMainPageVisible,
                                    )
                                }
                            }
                        }
                    }

                    // 创作工作台作为动效序号 6 的页面叠在标签页之上。
                    if (creatorPrepared.value || creatorStudioVisible.value) {
                        // The creator layer is composed only while creatorPrepared or
                        // creatorStudioVisible is true. It animates on the same transition and
                        // spec as the tab pages, using the fixed motion index 6.
                        val retainedCreatorWorkspacePage by retainedNavigationMotion.animateFloat(
                            transitionSpec = { gestureHandoff.segmentSpec(this) },
                            label = "retainedCreator",
                        ) { state -> pageMotionPosition(6, state) }
                        // Uses the same near-±1 threshold as the tab pages; it recomposes readers
                        // only when visibility flips.
                        val retainedCreatorVisible by remember {
                            derivedStateOf { abs(retainedCreatorWorkspacePage) < 0.9999f }
                        }
                        // zIndex 2f draws this layer above the tab pages, which set no zIndex and
                        // so keep the default of 0 within the shared Box. clipToBounds keeps the
                        // translated workspace inside the content area.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clipToBounds()
                                .zIndex(2f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Because && binds tighter than ||, the layer is displayed when the
                            // studio is visible, or when index 6 takes part in the current motion
                            // and its position is not at ±1. For example, while the studio closes
                            // with 6 in motionParticipants and a position of 0.4, the layer stays
                            // displayed for the slide-out.
                            RetainedPage(
                                displayed = creatorStudioVisible.value || 6 in motionParticipants.value && retainedCreatorVisible,
                                modifier = Modifier
                                    .matchParentSize()
                                    .graphicsLayer {
                                        // The offset is applied inside graphicsLayer, so per-frame
                                        // position changes update only the layer, without
                                        // recomposition. The fraction is scaled by the layer
                                        // width; for example, an offset of 0.25 on a 400px-wide
                                        // layer shifts it 100px.
                                        translationX =
                                            gestureHandoff.offset(
                                                6,
                                                retainedCreatorWorkspacePage,
                                            ) * size.width
                                    }
                                    .then(
                                        if (creatorStudioVisible.value) {
                                            // While the studio is visible, the workspace keeps its
                                            // normal semantics.
                                            Modifier
                                        } else {
                                            // While the studio is hidden, its semantics are
                                            // cleared so accessibility services do not reach the
                                            // workspace, even when it is still displayed for a
                                            // transition.
                                            Modifier.clearAndSetSemantics { }
                                        },
                                    )
                                    .padding(bottom = if (bottomNavigationVisible && !creatorMainPageVisible.value) mainNavigationHeight.value else 0.dp),
                            ) {
                                // The bottom padding above reserves mainNavigationHeight only
                                // while the bottom navigation is shown and the creator main page
                                // is not visible; otherwise the workspace reaches the bottom edge.
                                // The creator content receives the same shared holders as the
                                // tabs, including tab, tabHistory and retainedTabs, so it can move
                                // navigation back to a tab. It also gets creatorSectionRequest and
                                // creatorActiveRoot, which only this layer is given.
                                MainScaffoldCreatorContent(
                                    pageSwipe = pageSwipe,
                                    creatorStudioVisible = creatorStudioVisible,
                                    profileForeground = profileForeground.value,
                                    playerVisible = playerVisible.value,
                                    bottomNavigationVisible = bottomNavigationVisible,
                                    creatorCategoriesVisible = creatorCategoriesVisible,
                                    model = appVm,
                                    loginVisible = loginVisible,
                                    homeWorkReturn = homeWorkReturn,
                                    directChatTarget = directChatTarget.value,
                                    messageCategoryEntry = messageCategoryEntry,
                                    messageAccessAllowed = messageAccessAllowed,
                                    legacyCreatorVisible = legacyCreatorVisible,
                                    mainNavigationHeight = mainNavigationHeight,
                                    loggedIn = loggedIn.value,
                                    profile = profile.value,
                                    creatorStudioInitialSection = creatorStudioInitialSection,
                                    creatorSectionRequest = creatorSectionRequest,
                                    creatorMainPageVisible = creatorMainPageVisible,
                                    entrySettingsVisible = entrySettingsVisible,
                                    tab = tab,
                                    tabHistory = tabHistory,
                                    discoveryCategoriesVisible = discoveryCategoriesVisible,
                                    retainedTabs = retainedTabs,
                                    creatorActiveRoot = creatorActiveRoot,
                                    messagesEntryPoint = messagesEntryPoint,
                                    returnToMessagesAfterLogin = returnToMessagesAfterLogin,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
