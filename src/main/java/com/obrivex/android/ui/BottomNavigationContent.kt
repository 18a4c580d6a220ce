/*
 * Draws the bottom navigation bar while it is visible, with the navigation backdrop supplied to
 * everything inside it. The bar's measured height goes into mainNavigationHeightState in Dp. Two
 * remembered callbacks drive navigation. Tab selection first resets the page swipe and closes
 * creator studio and creator categories. Tapping Discover again while on Discover toggles the
 * discovery categories panel; every other tap goes to selectTab. Reselecting the creator tab opens
 * creator studio at its Overview section. All state comes in as shared MutableState objects, so
 * the callbacks read and write current values when they run.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

import com.obrivex.android.platform.AuthStore
import com.obrivex.android.platform.DirectChatTarget

/**
 * 封装PremiumBottomBar可见分支的记忆动作。
 */
internal class BottomNavigationContent(
    private val bottomNavigationVisible: Boolean,
    private val navigationBackdrop: NavigationBackdrop,
    private val navigationDensity: Density,
    private val tabletPortrait: Boolean,
    private val phoneLandscape: Boolean,
    private val messageUnreadCount: Long,
    private val categoryHintAuth: AuthStore,
    private val categoryHintOwner: String?,
    private val categoryHintCompletedState: MutableState<Boolean>,
    private val categoryHintProgress: DiscoveryCategoryHintProgress,
    private val appVm: AppViewModel,
    private val directChatTargetState: State<DirectChatTarget?>,
    private val messageCategoryEntryState: MutableState<String?>,
    private val messageAccessAllowed: Boolean,
    private val loginVisibleState: MutableState<Boolean>,
    private val thisBox: BoxScope,
    private val categoryHintVisible: Boolean,
    private val tabletLandscape: Boolean,
    private val tabState: MutableState<Tab>,
    private val discoveryCategoriesVisibleState: MutableState<Boolean>,
    private val creatorCategoriesVisibleState: MutableState<Boolean>,
    private val creatorStudioVisibleState: MutableState<Boolean>,
    private val mainNavigationHeightState: MutableState<Dp>,
    private val pageSwipe: MainPageSwipeState,
    private val messagesEntryPointState: MutableState<MessagesEntryPoint?>,
    private val returnToMessagesAfterLoginState: MutableState<Boolean>,
    private val tabHistoryState: MutableState<List<Tab>>,
    private val retainedTabsState: MutableState<Set<Tab>>,
    private val legacyCreatorVisibleState: MutableState<Boolean>,
    private val creatorMainPageVisibleState: MutableState<Boolean>,
    private val creatorStudioInitialSectionState: MutableState<CreatorStudioSection>
) {
    // Emits nothing unless bottomNavigationVisible is true. Otherwise it builds the bar's
    // arguments from the current state values and hands them, with the two callbacks, to
    // PremiumBottomBar.
    @Composable
    fun Content() {
        if (bottomNavigationVisible) {
            // Makes navigationBackdrop reachable through LocalNavigationBackdrop for the bar and
            // anything it composes.
            CompositionLocalProvider(LocalNavigationBackdrop provides navigationBackdrop) {
                // Reading these values during composition subscribes this block to them, so the
                // bar recomposes when the tab or a panel's visibility changes.
                val tab = tabState.value
                val discoveryVisible = discoveryCategoriesVisibleState.value
                val creatorCategoriesVisible =
                    creatorCategoriesVisibleState.value
                val creatorStudioVisible = creatorStudioVisibleState.value
                // 记录底部导航栏高度,供主页面布局使用
                val navigationModifier = Modifier.onSizeChanged(
                    remember(navigationDensity) {
                        { size: IntSize ->
                            mainNavigationHeightState.value =
                                with(navigationDensity) { size.height.toDp() }
                        }
                    }
                )
                // The trailing Booleans are passed by position: the studio, hint and category
                // panel flags, then true when the device is a tablet in portrait or a phone in
                // landscape, then each landscape flag on its own.
                PremiumBottomBar(
                    tab,
                    messageUnreadCount,
                    remember(
                        categoryHintAuth,
                        categoryHintOwner,
                        categoryHintCompletedState,
                        categoryHintProgress,
                        appVm,
                        directChatTargetState,
                        messageCategoryEntryState,
                        messageAccessAllowed,
                        loginVisibleState,
                    ) {
                        { next: Tab ->
                            pageSwipe.reset()
                            // Captured before the next line clears it, so the Discover check sees
                            // whether the studio was open before this tap. For example, with the
                            // studio open on the Discover tab, tapping Discover gives true here
                            // and goes to selectTab rather than toggling categories.
                            val creatorStudioWasVisible =
                                creatorStudioVisibleState.value
                            creatorStudioVisibleState.value = false
                            creatorCategoriesVisibleState.value = false
                            // True only when Discover is tapped while it is already the active tab
                            // and no studio was covering it.
                            if (
                                next == Tab.Discover &&
                                tabState.value == Tab.Discover &&
                                !creatorStudioWasVisible
                            ) {
                                // Reopening categories counts as acting on the hint, so it is
                                // marked dismissed before the panel toggles.
                                discoveryCategoryHintDismissed(
                                    auth = categoryHintAuth,
                                    owner = categoryHintOwner,
                                    progress = categoryHintProgress,
                                    completed = categoryHintCompletedState,
                                )
                                // Each such tap flips the panel: closed to open, or open to
                                // closed.
                                discoveryCategoriesVisibleState.value =
                                    !discoveryCategoriesVisibleState.value
                            } else {
                                // Every other case, including Discover while the studio was open,
                                // goes through the shared tab selection path with the full
                                // navigation state.
                                selectTab(
                                    appVm = appVm,
                                    messageAccessAllowed = messageAccessAllowed,
                                    directChatTarget = directChatTargetState,
                                    messagesEntryPoint = messagesEntryPointState,
                                    messageCategoryEntry = messageCategoryEntryState,
                                    returnToMessagesAfterLogin = returnToMessagesAfterLoginState,
                                    loginVisible = loginVisibleState,
                                    tab = tabState,
                                    tabHistory = tabHistoryState,
                                    discoveryCategoriesVisible = discoveryCategoriesVisibleState,
                                    retainedTabs = retainedTabsState,
                                    target = next,
                                )
                            }
                        }
                    },
                    remember(thisBox) {
                        {
                            // Runs only when the creator tab is tapped again, and always leads to
                            // the studio view.
                            onCreatorTabReselected(
                                pageSwipe = pageSwipe,
                                scope = thisBox,
                                discoveryCategoriesVisibleState = discoveryCategoriesVisibleState,
                                creatorCategoriesVisibleState = creatorCategoriesVisibleState,
                                legacyCreatorVisibleState = legacyCreatorVisibleState,
                                creatorMainPageVisibleState = creatorMainPageVisibleState,
                                creatorStudioInitialSectionState = creatorStudioInitialSectionState,
                                creatorStudioVisibleState = creatorStudioVisibleState,
                            )
                        }
                    },
                    creatorStudioVisible,
                    categoryHintVisible,
                    discoveryVisible,
                    creatorCategoriesVisible,
                    navigationModifier,
                    tabletPortrait || phoneLandscape,
                    phoneLandscape,
                    tabletLandscape,
                )
            }
        }
    }

    /**
     * 处理CreatorTabReselected相关状态或界面事件。
     */
    private fun onCreatorTabReselected(
        pageSwipe: MainPageSwipeState,
        scope: BoxScope,
        discoveryCategoriesVisibleState: MutableState<Boolean>,
        creatorCategoriesVisibleState: MutableState<Boolean>,
        legacyCreatorVisibleState: MutableState<Boolean>,
        creatorMainPageVisibleState: MutableState<Boolean>,
        creatorStudioInitialSectionState: MutableState<CreatorStudioSection>,
        creatorStudioVisibleState: MutableState<Boolean>,
    ) {
        // Clears any partial page swipe, then hides the discovery panel, the creator categories
        // panel and the legacy creator view, so only the creator main page and the studio stay
        // shown.
        pageSwipe.reset()
        discoveryCategoriesVisibleState.value = false
        creatorCategoriesVisibleState.value = false
        legacyCreatorVisibleState.value = false
        creatorMainPageVisibleState.value = true
        // The section is set before the studio is made visible, so the studio opens at Overview
        // whatever section was last used.
        creatorStudioInitialSectionState.value = CreatorStudioSection.Overview
        creatorStudioVisibleState.value = true
    }
}
