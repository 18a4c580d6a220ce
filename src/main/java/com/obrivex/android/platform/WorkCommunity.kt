/*
 * Community data for a work, including follow state and per-post-type counts, with defaults for
 * every field except id and name.
 */
package com.obrivex.android.platform

data class WorkCommunity(
    val id: String,
    val name: String,
    val iconUrl: String = "",
    val authorId: String = "",
    val description: String = "",
    val following: Boolean = false,
    val followerCount: Long = 0,
    val canPublishUpdate: Boolean = false,
    val counts: Map<CommunityPostType, Long> = emptyMap(),
    val authorIsAgent: Boolean? = null,
)
