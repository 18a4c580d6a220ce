/*
 * Lets direct conversations and system notification groups share one list, each with a key and a
 * string sortKey; conversations sort by update time.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.DirectMessageConversation

internal sealed interface DirectConversationListItem {
    val key: String
    val sortKey: String

    data class Conversation(
        val conversation: DirectMessageConversation,
    ) : DirectConversationListItem {
        /**
         * The prefix keeps conversation keys apart from notification keys.
         */
        override val key = "direct:${conversation.id}"
        override val sortKey = messageTimeSortKey(conversation.updatedAt)
    }

    data class Notification(
        val group: SystemNotificationGroup,
    ) : DirectConversationListItem {
        override val key = "notification:${group.source}"
        override val sortKey = group.sortKey
    }
}
