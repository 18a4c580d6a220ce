/*
 * Renders one retained tab page inside the shell's pages box. MainScaffoldTabContent receives
 * plain values and mutable states, wraps the values that change between compositions in
 * rememberUpdatedState, and builds a RetainedPageContent. Its invoke decides whether the page
 * takes part in layout, computes the page's horizontal offset from either the swipe preview or the
 * motion handoff, and then hands the page body to MainScaffoldContentLambda. Mutable states pass
 * through unchanged, so the page reads and writes the same shell state as its caller.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.AppListing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds every input for one page. The State fields are read through .value inside invoke or its
 * layer block, not copied out at construction. Because motionOffset is read only inside the
 * graphicsLayer block, an offset change is picked up when the layer is updated rather than by
 * recomposing the page body.
 */
private class RetainedPageContent(
  private val visible: Boolean,
  private val previewVisible: Boolean,
  private val tab: Tab,
  private val mainPage: MainPage?,
  private val boxScope: BoxScope,
  private val gestureHandoff: MainPageMotionHandoff,
  private val motionOffset: State<Float>,
  private val motionParticipants: MutableState<Set<Int>>,
  private val movingVisible: State<Boolean>,
  private val premeasurePage: MutableState<MainPage?>,
  private val pageSwipe: MainPageSwipeState,
  private val loggedIn: State<Boolean>,
  private val directChatTarget: State<DirectChatTarget?>,
  private val appVm: AppViewModel,
  private val exitApp: () -> Unit,
  private val tabHistory: MutableState<List<Tab>>,
  private val discoveryCategoriesVisible: MutableState<Boolean>,
  private val selectedTab: MutableState<Tab>,
  private val retainedTabs: MutableState<Set<Tab>>,
  private val lastBack: MutableState<Long>,
  private val mediaVisible: Boolean,
  private val messageUnreadCount: Long,
  private val announcementInbox: AnnouncementInbox?,
  private val activityInbox: ActivityInbox?,
  private val pageBottomInset: Dp,
  private val competitionNavigation: CompetitionNavigation,
  private val messageCategoryEntry: MutableState<String?>,
  private val messageAccessAllowed: Boolean,
  private val loginVisible: MutableState<Boolean>,
  private val frequentWorksVisible: MutableState<Boolean>,
  private val homeWorkReturn: HomeWorkReturnController,
  private val feed: State<List<AppListing>>,
  private val recommendationComments: RecommendationCommentsState,
  private val navigationVisible: Boolean,
  private val communityBackEnabled: Boolean,
  private val messagesBackEnabled: Boolean,
  private val notificationScope: CoroutineScope,
  private val guestUpgradeVisible: Boolean,
  private val profileForeground: State<Boolean>,
  private val sideMenuVisible: MutableState<Boolean>,
  private val searchVisible: MutableState<Boolean>,
  private val activitiesVisible: MutableState<Boolean>,
  private val legacyCreatorVisible: MutableState<Boolean>,
  private val creatorMainPageVisible: MutableState<Boolean>,
  private val creatorCategoriesVisible: MutableState<Boolean>,
  private val creatorStudioVisible: MutableState<Boolean>,
  private val messagesEntryPoint: MutableState<MessagesEntryPoint?>,
  private val returnToMessagesAfterLogin: MutableState<Boolean>,
  private val drawerInfoPage: MutableState<DrawerInfoPage?>,
  private val officialDiscoveryEntry: MutableLongState,
  private val pendingMessageAuthorId: MutableState<String?>,
  private val homeCommentListing: MutableState<AppListing?>,
  private val commentsFullscreen: MutableState<Boolean>,
  private val mainSwipeEnabled: Boolean,
  private val homeFullscreen: MutableState<Boolean>,
  private val returningToActivities: MutableState<Boolean>,
  private val notificationFocus: MutableState<NotificationCommentFocus?>,
  private val communityAuthorId: MutableState<String?>,
  private val creatorStudioInitialSection: MutableState<CreatorStudioSection>,
  private val homeDarkStatusBar: MutableState<Boolean>,
  private val homeMainPageVisible: MutableState<Boolean>,
  private val retainedCommentListing: MutableState<AppListing?>,
  private val profile: State<UserProfile?>,
  private val contentReport: State<ContentReportUiState>,
  private val playerVisible: State<Boolean>,
  private val followedCommunityEntry: MutableState<Long>,
  private val pushMessageEntry: MutableLongState,
  private val notificationJob: MutableState<Job?>,
  private val notificationRequest: MutableLongState,
  private val entrySettingsVisible: MutableState<Boolean>,
  private val profileSettingsRequest: MutableLongState,
  private val profileSettingsPage: MutableState<String?>,
  private val profileSettingsVisible: MutableState<Boolean>,
  private val profileMainPageVisible: MutableState<Boolean>,
) {
  // Computes two flags for RetainedPage, the page's participation and whether it keeps its
  // premeasured placement, and builds the page modifier. It then emits the content through
  // MainScaffoldContentLambda, passing the same inputs it holds.
  @Composable
  operator fun invoke() {
    // && binds tighter than ||, so this reads visible || previewVisible || (in motionParticipants
    // && movingVisible). For example, a page that is neither visible nor previewed, whose
    // motionIndex is in the participant set while movingVisible is false, does not participate.
    // The same page with movingVisible true does.
    val participates = visible ||
      previewVisible ||
      motionParticipants.value.contains(tab.motionIndex) &&
      movingVisible.value
    // The non-null check keeps a page without a MainPage from matching when premeasurePage is also
    // null. Only the page currently being premeasured keeps that placement.
    val keepsPremeasurePlacement = mainPage != null && premeasurePage.value == mainPage

    // with(boxScope) is needed because matchParentSize is a BoxScope extension. Inside the layer,
    // a non-null swipe preview makes pageSwipe.translation(mainPage) the offset. Otherwise the
    // handoff's offset for this motionIndex is scaled by the layer width, so an offset of -1 on a
    // 1080 px wide layer places the page 1080 px to the left. While the page is only previewed,
    // clearAndSetSemantics removes it and its children from the semantics tree. zIndex 1 draws the
    // visible page above any other participating page it overlaps during motion.
    RetainedPage(
      participates,
      with(boxScope) { Modifier.matchParentSize() }
        .graphicsLayer {
          // A swipe preview drives the offset directly; otherwise the motion handoff does.
          translationX = pageSwipe.preview?.let { pageSwipe.translation(mainPage) } ?: (gestureHandoff.offset(tab.motionIndex, motionOffset.value) * size.width)
        }
        .then(if (previewVisible) Modifier.clearAndSetSemantics { } else Modifier)
        .zIndex(if (visible) 1f else 0f),
      keepsPremeasurePlacement,
      visible,
    ) {
      // The content object is built and invoked at once on each composition of this block.
      // selectedTab is passed as tabState, and visible is forwarded so the content knows whether
      // it is the shown page. The State-wrapped inputs stay wrapped, so the content reads their
      // current values.
      MainScaffoldContentLambda(
        tab = tab,
        loggedIn = loggedIn,
        directChatTarget = directChatTarget,
        appVm = appVm,
        exitApp = exitApp,
        tabHistory = tabHistory,
        discoveryCategoriesVisible = discoveryCategoriesVisible,
        tabState = selectedTab,
        retainedTabs = retainedTabs,
        lastBack = lastBack,
        mediaVisible = mediaVisible,
        messageUnreadCount = messageUnreadCount,
        announcementInbox = announcementInbox,
        activityInbox = activityInbox,
        pageBottomInset = pageBottomInset,
        competitionNavigation = competitionNavigation,
        messageCategoryEntry = messageCategoryEntry,
        messageAccessAllowed = messageAccessAllowed,
        loginVisible = loginVisible,
        frequentWorksVisible = frequentWorksVisible,
        homeWorkReturn = homeWorkReturn,
        feed = feed,
        recommendationComments = recommendationComments,
        visible = visible,
        navigationVisible = navigationVisible,
        communityBackEnabled = communityBackEnabled,
        messagesBackEnabled = messagesBackEnabled,
        notificationScope = notificationScope,
        guestUpgradeVisible = guestUpgradeVisible,
        profileForeground = profileForeground,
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
        pageSwipe = pageSwipe,
        retainedCommentListing = retainedCommentListing,
        profile = profile,
        contentReport = contentReport,
        playerVisible = playerVisible,
        followedCommunityEntry = followedCommunityEntry,
        pushMessageEntry = pushMessageEntry,
        notificationJob = notificationJob,
        notificationRequest = notificationRequest,
        entrySettingsVisible = entrySettingsVisible,
        profileSettingsRequest = profileSettingsRequest,
        profileSettingsPage = profileSettingsPage,
        profileSettingsVisible = profileSettingsVisible,
        profileMainPageVisible = profileMainPageVisible,
      )()
    }
  }
}

/** One retained tab page of the shell, placed in the pages' box: see RetainedPageContent. */
@Composable
internal fun BoxScope.MainScaffoldTabContent(
  active: Boolean,
  previewing: Boolean,
  entry: Tab,
  pagerPage: MainPage?,
  retainedHandoff: MainPageMotionHandoff,
  retainedPage: Float,
  motionParticipants: MutableState<Set<Int>>,
  retainedPageVisible: Boolean,
  premeasurePage: MutableState<MainPage?>,
  pageSwipe: MainPageSwipeState,
  loggedIn: Boolean,
  directChatTarget: DirectChatTarget?,
  model: AppViewModel,
  exitApp: () -> Unit,
  tabHistory: MutableState<List<Tab>>,
  discoveryCategoriesVisible: MutableState<Boolean>,
  tab: MutableState<Tab>,
  retainedTabs: MutableState<Set<Tab>>,
  lastBack: MutableState<Long>,
  profileStatusBarEnabled: Boolean,
  messageUnreadCount: Long,
  announcementInbox: AnnouncementInbox?,
  activityInbox: ActivityInbox?,
  bottomInset: Dp,
  competitionNavigation: CompetitionNavigation,
  messageCategoryEntry: MutableState<String?>,
  messageAccessAllowed: Boolean,
  loginVisible: MutableState<Boolean>,
  frequentWorksVisible: MutableState<Boolean>,
  homeWorkReturn: HomeWorkReturnController,
  feed: List<AppListing>,
  recommendationComments: RecommendationCommentsState,
  navigationVisible: Boolean,
  communityBackEnabled: Boolean,
  messagesBackEnabled: Boolean,
  notificationScope: CoroutineScope,
  guestUpgradeVisible: Boolean,
  profileForeground: Boolean,
  sideMenuVisible: MutableState<Boolean>,
  searchVisible: MutableState<Boolean>,
  activitiesVisible: MutableState<Boolean>,
  legacyCreatorVisible: MutableState<Boolean>,
  creatorMainPageVisible: MutableState<Boolean>,
  creatorCategoriesVisible: MutableState<Boolean>,
  creatorStudioVisible: MutableState<Boolean>,
  messagesEntryPoint: MutableState<MessagesEntryPoint?>,
  returnToMessagesAfterLogin: MutableState<Boolean>,
  drawerInfoPage: MutableState<DrawerInfoPage?>,
  officialDiscoveryEntry: MutableLongState,
  pendingMessageAuthorId: MutableState<String?>,
  homeCommentListing: MutableState<AppListing?>,
  commentsFullscreen: MutableState<Boolean>,
  mainSwipeEnabled: Boolean,
  homeFullscreen: MutableState<Boolean>,
  returningToActivities: MutableState<Boolean>,
  notificationFocus: MutableState<NotificationCommentFocus?>,
  communityAuthorId: MutableState<String?>,
  creatorStudioInitialSection: MutableState<CreatorStudioSection>,
  homeDarkStatusBar: MutableState<Boolean>,
  homeMainPageVisible: MutableState<Boolean>,
  retainedCommentListing: MutableState<AppListing?>,
  profile: UserProfile?,
  contentReport: ContentReportUiState,
  playerVisible: Boolean,
  followedCommunityEntry: MutableState<Long>,
  pushMessageEntry: MutableLongState,
  notificationJob: MutableState<Job?>,
  notificationRequest: MutableLongState,
  entrySettingsVisible: MutableState<Boolean>,
  profileSettingsRequest: MutableLongState,
  profileSettingsPage: MutableState<String?>,
  profileSettingsVisible: MutableState<Boolean>,
  profileMainPageVisible: MutableState<Boolean>,
) {
  // Arguments are positional and must follow the constructor's order. pagerPage becomes mainPage,
  // this supplies boxScope, retainedPage becomes motionOffset, retainedPageVisible becomes
  // movingVisible, tab becomes selectedTab, profileStatusBarEnabled becomes mediaVisible, and
  // bottomInset becomes pageBottomInset. Reordering a constructor parameter would shift values
  // between neighbours of the same type without a compile error. rememberUpdatedState wraps the
  // plain values that later code reads as State, so those reads see the latest argument. Values
  // that already are states are passed as they are.
  RetainedPageContent(
    active, previewing, entry, pagerPage, this, retainedHandoff, rememberUpdatedState(retainedPage), motionParticipants,
    rememberUpdatedState(retainedPageVisible), premeasurePage, pageSwipe, rememberUpdatedState(loggedIn),
    rememberUpdatedState(directChatTarget), model, exitApp, tabHistory, discoveryCategoriesVisible, tab, retainedTabs,
    lastBack, profileStatusBarEnabled, messageUnreadCount, announcementInbox, activityInbox, bottomInset,
    competitionNavigation, messageCategoryEntry, messageAccessAllowed, loginVisible, frequentWorksVisible,
    homeWorkReturn, rememberUpdatedState(feed), recommendationComments, navigationVisible, communityBackEnabled,
    messagesBackEnabled, notificationScope, guestUpgradeVisible, rememberUpdatedState(profileForeground),
    sideMenuVisible, searchVisible, activitiesVisible, legacyCreatorVisible, creatorMainPageVisible,
    creatorCategoriesVisible, creatorStudioVisible, messagesEntryPoint, returnToMessagesAfterLogin, drawerInfoPage,
    officialDiscoveryEntry, pendingMessageAuthorId, homeCommentListing, commentsFullscreen, mainSwipeEnabled,
    homeFullscreen, returningToActivities, notificationFocus, communityAuthorId, creatorStudioInitialSection,
    homeDarkStatusBar, homeMainPageVisible, retainedCommentListing, rememberUpdatedState(profile),
    rememberUpdatedState(contentReport), rememberUpdatedState(playerVisible), followedCommunityEntry,
    pushMessageEntry, notificationJob, notificationRequest, entrySettingsVisible, profileSettingsRequest,
    profileSettingsPage, profileSettingsVisible, profileMainPageVisible,
  )()
}
