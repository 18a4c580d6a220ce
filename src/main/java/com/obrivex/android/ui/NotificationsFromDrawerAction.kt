/*
 * Bundles everything openNotificationsFromDrawer needs into a no-argument callback for the drawer
 * entry. messageAccessAllowed is a plain Boolean captured at construction, so the action must be
 * rebuilt to see a change. directChatTarget is passed as read-only State, while the other holders
 * are MutableState the called function may write.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.obrivex.android.platform.DirectChatTarget

internal class NotificationsFromDrawerAction(
    private val appVm: AppViewModel,
    private val messageAccessAllowed: Boolean,
    private val messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    private val messageCategoryEntry: MutableState<String?>,
    private val directChatTarget: State<DirectChatTarget?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
    private val loginVisible: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val tabHistory: MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val retainedTabs: MutableState<Set<Tab>>,
) : () -> Unit {
    /**
     * Named arguments keep the several MutableState<Boolean> holders from being swapped silently.
     */
    override fun invoke() = openNotificationsFromDrawer(
        appVm = appVm,
        messageAccessAllowed = messageAccessAllowed,
        messagesEntryPoint = messagesEntryPoint,
        messageCategoryEntry = messageCategoryEntry,
        directChatTarget = directChatTarget,
        returnToMessagesAfterLogin = returnToMessagesAfterLogin,
        loginVisible = loginVisible,
        tab = tab,
        tabHistory = tabHistory,
        discoveryCategoriesVisible = discoveryCategoriesVisible,
        retainedTabs = retainedTabs,
    )
}
