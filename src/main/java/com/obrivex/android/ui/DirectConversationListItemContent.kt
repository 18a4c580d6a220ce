/*
 * Renders one entry of a lazy direct-message list by index, choosing a notification-group row or a
 * conversation row from the item's subtype. The constructor captures the list, the flags and the
 * callbacks once, and invoke runs for each index. Each row's actions are routed either to the view
 * model or to the lambdas passed in.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obrivex.android.platform.DirectMessageConversation

/**
 * Holds a fixed items list, so the index given to invoke must come from a lazy layout built over
 * this same list.
 */
internal class DirectConversationListItemContent(
    private val items: List<DirectConversationListItem>,
    private val conversationsEnabled: Boolean,
    private val onOpenNotificationCategory: (DirectConversationListItem.Notification) -> Unit,
    private val pinnedConversationIdSet: Set<String>,
    private val vm: AppViewModel,
    private val conversationActionBusy: State<Boolean>,
    private val showConversationActions: (DirectMessageConversation) -> Unit,
) {
    /**
     * Index must be a valid position in items, since items[index] throws IndexOutOfBoundsException
     * otherwise.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Notification rows receive only the enabled flag and the category callback, with no pin,
        // busy or delete state.
        when (val item = items[index]) {
            is DirectConversationListItem.Notification -> SystemNotificationConversationRow(
                group = item.group,
                enabled = conversationsEnabled,
                onOpenCategory = { onOpenNotificationCategory(item) }
            )

            is DirectConversationListItem.Conversation -> {
                val conversation: DirectMessageConversation = item.conversation
                // A row is selected when its id is in pinnedConversationIdSet, for example id "a"
                // with set {"a"} gives true. Reading conversationActionBusy.value here makes the
                // row recompose when that state changes.
                DirectConversationRow(
                    conversation = conversation,
                    selected = conversation.id in pinnedConversationIdSet,
                    enabled = conversationsEnabled,
                    actionBusy = conversationActionBusy.value,
                    onClick = { vm.openDirectConversation(conversation) },
                    onTogglePin = { vm.toggleConversationPinned(conversation) },
                    onLongClick = { showConversationActions(conversation) },
                    onDelete = { vm.deleteDirectConversation(conversation) }
                )
            }
        }
    }
}
