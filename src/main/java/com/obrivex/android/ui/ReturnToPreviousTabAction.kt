/*
 * Turns returnToPreviousTabOrExit into a no-argument callback object that holds the exit lambda,
 * the view model and five state holders from construction.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class ReturnToPreviousTabAction(
    private val exitApp: () -> Unit,
    private val tabHistoryState: MutableState<List<Tab>>,
    private val appVm: AppViewModel,
    private val discoveryCategoriesVisibleState: MutableState<Boolean>,
    private val tabState: MutableState<Tab>,
    private val retainedTabsState: MutableState<Set<Tab>>,
    private val lastBackState: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // State holders, not their values, are passed, so the call sees current values and can
        // write to them on every invocation.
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
}
