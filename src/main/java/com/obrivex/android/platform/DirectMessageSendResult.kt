/*
 * Bundles a sent message with its conversation, policy and duplicate flag.
 */
package com.obrivex.android.platform

data class DirectMessageSendResult(
    val message: DirectMessage,
    val conversation: DirectMessageConversation,
    val policy: DirectMessagePolicy,
    val duplicate: Boolean,
)
