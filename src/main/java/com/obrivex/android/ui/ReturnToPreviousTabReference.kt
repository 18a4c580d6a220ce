/*
 * Packages the back-navigation state holders into a function object usable as a plain () -> Unit;
 * each invocation forwards every captured holder, unchanged and in this order, to
 * returnToPreviousTabOrExit.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

private class ReturnToPreviousTabReference(
    private val exitApp: () -> Unit,
    private val tabHistory: MutableState<List<Tab>>,
    private val appVm: AppViewModel,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val retainedTabs: MutableState<Set<Tab>>,
    private val lastBack: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        returnToPreviousTabOrExit(
            exitApp,
            tabHistory,
            appVm,
            discoveryCategoriesVisible,
            tab,
            retainedTabs,
            lastBack,
        )
    }
}
