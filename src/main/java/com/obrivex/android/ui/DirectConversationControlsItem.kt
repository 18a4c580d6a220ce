/*
 * Turns the conversation-list controls into a lazy-list item. It reads the conversations, the
 * realtime state and the unread-only flag from State holders during composition, so changes to
 * them recompose the row.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.obrivex.android.platform.DirectMessageConversation
import com.obrivex.android.platform.DirectMessageRealtimeState

internal class DirectConversationControlsItem(
    private val totalUnreadCount: Long,
    private val notificationGroups: List<SystemNotificationGroup>,
    private val includeSystemNotifications: Boolean,
    private val unreadOnly: MutableState<Boolean>,
    private val conversations: State<List<DirectMessageConversation>>,
    private val realtimeState: State<DirectMessageRealtimeState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DirectConversationListControls(
            totalUnreadCount = totalUnreadCount,
            conversationCount = conversations.value.size,
            notificationCount = notificationGroups.size,
            realtimeState = realtimeState.value,
            unreadOnly = unreadOnly.value,
            includeSystemNotifications = includeSystemNotifications,
            onUnreadOnlyChange = { unreadOnly.value = it },
        )
    }
}
