/*
 * Holds the list-level fields of one community post as an immutable value. Most fields have
 * defaults: empty strings and lists, zero counts, DISCUSSION type and "PLAYER" section.
 */
package com.obrivex.android.platform

/**
 * The view count, share count, content revision and likedByMe flag default to null rather than
 * zero or false, so an absent value stays distinct from a real one.
 */
data class CommunityPostSummary(
    val id: String,
    val title: String,
    val excerpt: String,
    val category: CommunityCategory,
    val author: CommunityAuthor,
    val status: CommunityModerationStatus,
    val tags: List<CommunityTag> = emptyList(),
    val createdAt: String = "",
    val updatedAt: String = "",
    val publishedAt: String = "",
    val viewCount: Long? = null,
    val likeCount: Long = 0,
    val favoriteCount: Long = 0,
    val commentCount: Long = 0,
    val shareCount: Long? = null,
    val thumbnailUrl: String = "",
    val imageUrls: List<String> = emptyList(),
    val appId: String = "",
    val postType: CommunityPostType = CommunityPostType.DISCUSSION,
    val exchangeSection: String = "PLAYER",
    val workName: String = "",
    val pinned: Boolean = false,
    val formalType: String = "",
    val badgeType: String = "",
    val sourceVersionName: String = "",
    val contentRevision: Long? = null,
    val hasVideo: Boolean = false,
    val likedByMe: Boolean? = null,
)
