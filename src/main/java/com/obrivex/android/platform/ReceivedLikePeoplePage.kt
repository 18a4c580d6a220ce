/*
 * One page of received-like people, with a total and a cursor for the next page.
 */
package com.obrivex.android.platform

data class ReceivedLikePeoplePage(
    val total: Long,
    val items: List<ReceivedLikePerson>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
