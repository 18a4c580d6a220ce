/*
 * Holds one received like: the liked target, the person who liked it, and a likeCount that
 * defaults to 1.
 */
package com.obrivex.android.platform

data class ReceivedLike(
    val id: String,
    val type: String,
    val targetId: String,
    val title: String,
    val excerpt: String,
    val iconUrl: String,
    val targetUrl: String,
    val actorId: String,
    val actorName: String,
    val actorAvatarUrl: String,
    val createdAt: String,
    val likeCount: Long = 1,
)
