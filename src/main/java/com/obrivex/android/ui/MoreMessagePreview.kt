/*
 * Describes one message preview row: its display text, an optional avatar URL, an unread count,
 * and a nullable notification source or direct conversation.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.DirectMessageConversation

data class MoreMessagePreview(
    val key: String,
    val title: String,
    val body: String,
    val timeLabel: String,
    val avatarUrl: String = "",
    val unreadCount: Long = 0,
    val notificationSource: String? = null,
    val conversation: DirectMessageConversation? = null
)
