/*
 * Shows either the direct conversation list or a single chat page, depending on whether a chat
 * target is displayed. The two views share the blockConversationTaps flag: closing a chat sets it
 * to true, and the list is disabled while it stays true.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obrivex.android.platform.DirectChatTarget

@Composable
internal fun DirectMessagesScreenContent(
    displayedTarget: DirectChatTarget?,
    vm: AppViewModel,
    showListTopBar: Boolean,
    onMenu: () -> Unit,
    includeSystemNotifications: Boolean,
    onOpenNotificationCategory: (String) -> Unit,
    onBack: () -> Unit,
    onCloseConversation: () -> Unit,
    onOpenPeerProfile: (String) -> Unit,
    backEnabled: Boolean,
    blockConversationTaps: MutableState<Boolean>,
) {
    // A null target means no conversation is open, so the list is shown instead of a chat.
    if (displayedTarget == null) {
        DirectConversationList(
            vm = vm,
            enabled = !blockConversationTaps.value,
            showTopBar = showListTopBar,
            onMenu = onMenu,
            includeSystemNotifications = includeSystemNotifications,
            onOpenNotificationCategory = onOpenNotificationCategory,
            onBack = onBack,
        )
    } else {
        // Only recreated when the close callback changes.
        val closeConversation: () -> Unit = remember(onCloseConversation) {
            {
                // The flag is set before the close callback runs, so list taps are already blocked
                // when the list reappears.
                blockConversationTaps.value = true
                onCloseConversation()
            }
        }
        DirectChatPage(
            vm = vm,
            target = displayedTarget,
            closeConversation = closeConversation,
            onOpenPeerProfile = onOpenPeerProfile,
            backEnabled = backEnabled,
        )
    }
}
