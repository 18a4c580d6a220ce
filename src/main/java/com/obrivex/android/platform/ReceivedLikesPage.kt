/*
 * One cursor-based page of likes with counts; nextCursor is nullable.
 */
package com.obrivex.android.platform

data class ReceivedLikesPage(
    val counts: ReceivedLikeCounts,
    val items: List<ReceivedLike>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
