/*
 * Holds one listing's id, display text, image URLs, and its like, favorite and view counts.
 */
package com.obrivex.android.platform

data class MyActionItem(
    val listingId: String,
    val title: String,
    val summary: String,
    val iconUrl: String = "",
    val coverUrl: String,
    val likeCount: Long,
    val favoriteCount: Long,
    val viewCount: Long,
)
