/*
 * Gives the creator workspace page over the tab pages two composition locals, then draws its
 * content slot. MainScaffoldCreatorContent turns its plain inputs into states with
 * rememberUpdatedState, builds a MainScaffoldCompositionLocals holder and invokes its content
 * lambda. That lambda overrides page back handling and video playback, then hands every state on
 * unchanged to MainScaffoldLocalContent. MainScaffoldLocalContent calls MainScaffoldContentSlot
 * and composes what it returns. Data flows one way through these three layers, and the mutable
 * states are shared with the caller, so writes made deeper down reach the same objects the caller
 * holds.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.Dp
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.UserProfile

/**
 * Keeps each dynamic input as a State and reads .value only inside the content lambda, so the
 * lambda still sees the latest values when it recomposes. A fresh instance is made each time
 * MainScaffoldCreatorContent composes, because the constructor call is not remembered.
 * bottomNavigationVisible and messageAccessAllowed are plain values captured at construction.
 * pageSwipe is read only for its preview, which must be null for playback to be enabled.
 */
private class MainScaffoldCompositionLocals(
    private val pageSwipe: MainPageSwipeState,
    private val creatorStudioVisible: MutableState<Boolean>,
    private val profileForeground: androidx.compose.runtime.State<Boolean>,
    private val playerVisible: androidx.compose.runtime.State<Boolean>,
    private val bottomNavigationVisible: Boolean,
    private val creatorCategoriesVisible: MutableState<Boolean>,
    private val appVm: AppViewModel,
    private val loginVisible: MutableState<Boolean>,
    private val homeWorkReturn: HomeWorkReturnController,
    private val directChatTarget: androidx.compose.runtime.State<DirectChatTarget?>,
    private val messageCategoryEntry: MutableState<String?>,
    private val messageAccessAllowed: Boolean,
    private val legacyCreatorVisible: MutableState<Boolean>,
    private val mainNavigationHeight: MutableState<Dp>,
    private val loggedIn: androidx.compose.runtime.State<Boolean>,
    private val profile: androidx.compose.runtime.State<UserProfile?>,
    private val creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    private val creatorSectionRequest: MutableIntState,
    private val creatorMainPageVisible: MutableState<Boolean>,
    private val entrySettingsVisible: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val tabHistory: MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val retainedTabs: MutableState<Set<Tab>>,
    private val creatorActiveRoot: MutableState<CreatorStudioSection>,
    private val messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>
) {
    /**
     * Provides page back handling and video playback enablement to the
     * scaffold content.
     */
    val content: @Composable () -> Unit =
        {
            CompositionLocalProvider(
                LocalPageBackEnabled provides
                    (LocalPageBackEnabled.current && creatorStudioVisible.value),
                LocalVideoPlaybackEnabled provides
                    (
                        creatorStudioVisible.value &&
                            profileForeground.value &&
                            !playerVisible.value &&
                            pageSwipe.preview == null
                        )
            ) {
                // Everything composed here sees the overridden locals. Back handling is on only if
                // the enclosing value was already on and the creator studio is visible, so an
                // outer disable always wins. Playback needs all four conditions at once. For
                // example, with the studio visible, the profile in the foreground and no player, a
                // swipe preview in progress still gives false, and playback turns true again once
                // the preview is cleared. playerVisible is passed on as the same State used in
                // that check.
                MainScaffoldLocalContent(
                    bottomNavigationVisible = bottomNavigationVisible,
                    creatorCategoriesVisible = creatorCategoriesVisible,
                    appVm = appVm,
                    loginVisible = loginVisible,
                    homeWorkReturn = homeWorkReturn,
                    directChatTarget = directChatTarget,
                    messageCategoryEntry = messageCategoryEntry,
                    messageAccessAllowed = messageAccessAllowed,
                    legacyCreatorVisible = legacyCreatorVisible,
                    mainNavigationHeight = mainNavigationHeight,
                    creatorStudioVisible = creatorStudioVisible,
                    loggedIn = loggedIn,
                    profile = profile,
                    creatorStudioInitialSection = creatorStudioInitialSection,
                    creatorSectionRequest = creatorSectionRequest,
                    creatorMainPageVisible = creatorMainPageVisible,
                    entrySettingsVisible = entrySettingsVisible,
                    playerVisible = playerVisible,
                    tab = tab,
                    tabHistory = tabHistory,
                    discoveryCategoriesVisible = discoveryCategoriesVisible,
                    retainedTabs = retainedTabs,
                    creatorActiveRoot = creatorActiveRoot,
                    messagesEntryPoint = messagesEntryPoint,
                    returnToMessagesAfterLogin = returnToMessagesAfterLogin
                )
            }
        }
}

/**
 * The creator workspace page over the tab pages: the plain values it gets are followed as states,
 * so the content reads them where it is composed.
 */
@Composable
internal fun MainScaffoldCreatorContent(
    pageSwipe: MainPageSwipeState,
    creatorStudioVisible: MutableState<Boolean>,
    profileForeground: Boolean,
    playerVisible: Boolean,
    bottomNavigationVisible: Boolean,
    creatorCategoriesVisible: MutableState<Boolean>,
    model: AppViewModel,
    loginVisible: MutableState<Boolean>,
    homeWorkReturn: HomeWorkReturnController,
    directChatTarget: DirectChatTarget?,
    messageCategoryEntry: MutableState<String?>,
    messageAccessAllowed: Boolean,
    legacyCreatorVisible: MutableState<Boolean>,
    mainNavigationHeight: MutableState<Dp>,
    loggedIn: Boolean,
    profile: UserProfile?,
    creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    creatorSectionRequest: MutableIntState,
    creatorMainPageVisible: MutableState<Boolean>,
    entrySettingsVisible: MutableState<Boolean>,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
    creatorActiveRoot: MutableState<CreatorStudioSection>,
    messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
) {
    // Each rememberUpdatedState call keeps one State across recompositions and sets its value to
    // the latest argument, so the five plain inputs become readable states for the holder.
    // Arguments are positional and must follow the constructor's order. profileForeground and
    // playerVisible are both State<Boolean> there, so swapping them would still compile while
    // changing the playback check. content() is invoked right away, so the locals are composed
    // within this call.
    MainScaffoldCompositionLocals(
        pageSwipe, creatorStudioVisible, rememberUpdatedState(profileForeground), rememberUpdatedState(playerVisible),
        bottomNavigationVisible, creatorCategoriesVisible, model, loginVisible, homeWorkReturn,
        rememberUpdatedState(directChatTarget), messageCategoryEntry, messageAccessAllowed, legacyCreatorVisible,
        mainNavigationHeight, rememberUpdatedState(loggedIn), rememberUpdatedState(profile), creatorStudioInitialSection,
        creatorSectionRequest, creatorMainPageVisible, entrySettingsVisible, tab, tabHistory, discoveryCategoriesVisible,
        retainedTabs, creatorActiveRoot, messagesEntryPoint, returnToMessagesAfterLogin,
    ).content()
}

/** The creator workspace's content: the slot that draws the workspace and its category bubble. */
@Composable
private fun MainScaffoldLocalContent(
    bottomNavigationVisible: Boolean,
    creatorCategoriesVisible: MutableState<Boolean>,
    appVm: AppViewModel,
    loginVisible: MutableState<Boolean>,
    homeWorkReturn: HomeWorkReturnController,
    directChatTarget: androidx.compose.runtime.State<DirectChatTarget?>,
    messageCategoryEntry: MutableState<String?>,
    messageAccessAllowed: Boolean,
    legacyCreatorVisible: MutableState<Boolean>,
    mainNavigationHeight: MutableState<Dp>,
    creatorStudioVisible: MutableState<Boolean>,
    loggedIn: androidx.compose.runtime.State<Boolean>,
    profile: androidx.compose.runtime.State<UserProfile?>,
    creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    creatorSectionRequest: MutableIntState,
    creatorMainPageVisible: MutableState<Boolean>,
    entrySettingsVisible: MutableState<Boolean>,
    playerVisible: androidx.compose.runtime.State<Boolean>,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
    creatorActiveRoot: MutableState<CreatorStudioSection>,
    messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
) {
    // Arguments follow this function's parameter order positionally, with creatorStudioVisible
    // after mainNavigationHeight and playerVisible after entrySettingsVisible. Several share a
    // type, so a reordering would compile unnoticed. The result of MainScaffoldContentSlot is
    // invoked at once with no arguments, so its content composes inside the locals set above.
    MainScaffoldContentSlot(
        bottomNavigationVisible, creatorCategoriesVisible, appVm, loginVisible, homeWorkReturn, directChatTarget,
        messageCategoryEntry, messageAccessAllowed, legacyCreatorVisible, mainNavigationHeight, creatorStudioVisible,
        loggedIn, profile, creatorStudioInitialSection, creatorSectionRequest, creatorMainPageVisible,
        entrySettingsVisible, playerVisible, tab, tabHistory, discoveryCategoriesVisible, retainedTabs, creatorActiveRoot,
        messagesEntryPoint, returnToMessagesAfterLogin,
    )()
}
