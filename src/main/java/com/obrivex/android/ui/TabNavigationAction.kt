package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * Wraps the tab navigation target call as a plain function object, keeping its states as untyped
 * references.
 */
internal class TabNavigationAction(
    private val state0: MutableState<*>,
    private val state1: MutableState<*>,
    private val appVm: AppViewModel?,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        // The casts are unchecked. A state holding another type fails only when its value is later
        // read.
        @Suppress("UNCHECKED_CAST")
        return tabNavigationActionTarget(
                tabState = state0 as MutableState<Tab?>,
                profileTargetState = state1 as MutableState<AuthorProfileTarget?>,
                appVm = appVm,
                returnToMessagesAfterLoginState = state2 as MutableState<Boolean?>,
                loginVisibleState = state3 as MutableState<Boolean?>,
            )
    }
}
