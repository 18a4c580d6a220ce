/*
 * Shows the frequent works page as a composable function object and routes its actions to shared
 * UI state. Each invocation reads the current works list and passes its first entries to
 * FrequentWorksPage. Opening a work or going home first hides the section, then navigates through
 * openFrequentWork or selectTab. Pinning and deleting only change AppSettings by the work's key.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.DirectChatTarget

/**
 * Holds the states it was built with and reads their values only inside invoke, so each
 * composition sees the current list, tab and history rather than the values at construction time.
 * messageAccessAllowed is the one plain value, so it stays fixed for the instance.
 */
internal class FrequentWorksSection(
    private val frequentWorksVisible: MutableState<Boolean>,
    private val feed: androidx.compose.runtime.State<List<AppListing>>,
    private val homeWorkReturn: HomeWorkReturnController,
    private val appVm: AppViewModel,
    private val directChatTarget: androidx.compose.runtime.State<DirectChatTarget?>,
    private val messageCategoryEntry: MutableState<String?>,
    private val messageAccessAllowed: Boolean,
    private val loginVisible: MutableState<Boolean>,
    private val frequentWorks: androidx.compose.runtime.State<List<FrequentWorkItem>>,
    private val tab: MutableState<Tab>,
    private val tabHistory: MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val retainedTabs: MutableState<Set<Tab>>,
    private val messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>
) : @Composable (Unit) -> Unit {
    /**
     * With 14 stored works the page gets works 1 to 10; with 3 it gets all 3, and an empty list
     * gives an empty page. Dismiss only hides the section, and pin or delete leave it open.
     */
    @Composable
    override fun invoke(it: Unit) {
        // Show at most the first 10 frequent works.
        FrequentWorksPage(
            works = frequentWorks.value.take(10),
            onDismiss = { frequentWorksVisible.value = false },
            onOpen = { work ->
                frequentWorksVisible.value = false
                openFrequentWork(
                    feed = feed,
                    tab = tab,
                    homeWorkReturn = homeWorkReturn,
                    appVm = appVm,
                    tabHistory = tabHistory,
                    discoveryCategoriesVisible = discoveryCategoriesVisible,
                    retainedTabs = retainedTabs,
                    item = work
                )
            },
            onPin = { work -> AppSettings.toggleFrequentWorkPinned(work.key) },
            onDelete = { work -> AppSettings.deleteFrequentWork(work.key) },
            onHome = {
                frequentWorksVisible.value = false
                selectTab(appVm, messageAccessAllowed, directChatTarget, messagesEntryPoint, messageCategoryEntry, returnToMessagesAfterLogin, loginVisible, tab, tabHistory, discoveryCategoriesVisible, retainedTabs, Tab.Home)
            }
        )
    }
}
