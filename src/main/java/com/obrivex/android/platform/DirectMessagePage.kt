/*
 * One page of a conversation's messages, plus its paging cursor and send policy.
 */
package com.obrivex.android.platform

data class DirectMessagePage(
    val conversation: DirectMessageConversation,
    val items: List<DirectMessage>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val policy: DirectMessagePolicy,
)
