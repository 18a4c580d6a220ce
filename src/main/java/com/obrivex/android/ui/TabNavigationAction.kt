/*
 * A function object that forwards to tabNavigationActionTarget and returns its result as Any?.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class TabNavigationAction(
    private val tab: MutableState<*>,
    private val profileTarget: MutableState<*>,
    private val appVm: AppViewModel?,
    private val returnToMessagesAfterLogin: MutableState<*>,
    private val loginVisible: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        // Generics are erased, so these casts do no check here. The types inside the states are
        // only checked when a value is read as a Tab, AuthorProfileTarget or Boolean.
        @Suppress("UNCHECKED_CAST")
        return tabNavigationActionTarget(
                tabState = tab as MutableState<Tab?>,
                profileTargetState = profileTarget as MutableState<AuthorProfileTarget?>,
                appVm = appVm,
                returnToMessagesAfterLoginState = returnToMessagesAfterLogin as MutableState<Boolean?>,
                loginVisibleState = loginVisible as MutableState<Boolean?>,
            )
    }
}
