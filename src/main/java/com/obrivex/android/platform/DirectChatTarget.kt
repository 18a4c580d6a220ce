/*
 * Pairs a direct conversation's id with the peer it is held with.
 */
package com.obrivex.android.platform

data class DirectChatTarget(
    val conversationId: String,
    val peer: DirectMessagePeer,
)
