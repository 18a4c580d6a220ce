/*
 * One page of conversations, with a nullable cursor and a flag for further pages.
 */
package com.obrivex.android.platform

data class DirectConversationPage(
    val items: List<DirectMessageConversation>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
