/*
 * Holds one direct-message conversation: its peer, optional latest message, unread count,
 * relationship and block flags, mute state and preview text.
 */
package com.obrivex.android.platform

data class DirectMessageConversation(
    val id: String,
    val peer: DirectMessagePeer,
    val lastMessage: DirectMessage?,
    val unreadCount: Long,
    val mutual: Boolean,
    val introAvailable: Boolean,
    val blockedByMe: Boolean,
    val blockedByPeer: Boolean,
    val muted: Boolean,
    val updatedAt: String,
    val lastMessagePreview: String = "",
)
