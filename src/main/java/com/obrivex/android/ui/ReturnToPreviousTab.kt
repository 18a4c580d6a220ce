/*
 * Wraps returnToPreviousTabOrExit as a no-argument function object, for use where a back action is
 * expected. Its states are held by reference, so each call works on their current values.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class ReturnToPreviousTab(
    private val exitApp: () -> Unit,
    private val tabHistoryState: MutableState<List<Tab>>,
    private val appVm: AppViewModel,
    private val discoveryCategoriesVisibleState: MutableState<Boolean>,
    private val tabState: MutableState<Tab>,
    private val retainedTabsState: MutableState<Set<Tab>>,
    private val lastBackState: MutableState<Long>
) : () -> Unit {
    /**
     * Every call goes to returnToPreviousTabOrExit with the stored states and returns its result
     * unchanged.
     */
    override fun invoke() =
        returnToPreviousTabOrExit(
                exitApp = exitApp,
                tabHistory = tabHistoryState,
                appVm = appVm,
                discoveryCategoriesVisible = discoveryCategoriesVisibleState,
                tab = tabState,
                retainedTabs = retainedTabsState,
                lastBack = lastBackState,
            )
}
