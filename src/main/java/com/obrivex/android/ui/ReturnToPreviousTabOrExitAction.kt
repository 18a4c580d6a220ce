/*
 * Same shape as ReturnToPreviousTabAction: a no-argument callback holding the exit lambda, the
 * view model and five state holders, forwarding them by name.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class ReturnToPreviousTabOrExitAction(
    private val exitApp: () -> Unit,
    private val tabHistoryState: MutableState<List<Tab>>,
    private val appVm: AppViewModel,
    private val discoveryCategoriesVisibleState: MutableState<Boolean>,
    private val tabState: MutableState<Tab>,
    private val retainedTabsState: MutableState<Set<Tab>>,
    private val lastBackState: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // Each invocation passes the held state objects, so repeated calls share the same tab
        // history and last-back value.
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
