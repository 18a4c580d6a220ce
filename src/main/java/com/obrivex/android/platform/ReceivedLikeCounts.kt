/*
 * Holds received-like totals, overall and split into works, posts and comments.
 */
package com.obrivex.android.platform

data class ReceivedLikeCounts(
    val total: Long,
    val works: Long,
    val posts: Long,
    val comments: Long,
)
