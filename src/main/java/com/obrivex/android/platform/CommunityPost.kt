/*
 * Holds one community post as an immutable value, where equality, hashing and copy() compare and
 * copy every constructor field.
 */
package com.obrivex.android.platform

/**
 * Only id, title, excerpt, content, category, author and status must be passed; the rest default.
 * viewCount, shareCount, contentRevision and the two viewer flags are nullable, so null stays
 * distinct from zero or false.
 */
data class CommunityPost(
    val id: String,
    val title: String,
    val excerpt: String,
    val content: String,
    val format: String = "MARKDOWN",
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
    val liked: Boolean = false,
    val favorited: Boolean = false,
    val appId: String = "",
    val postType: CommunityPostType = CommunityPostType.DISCUSSION,
    val exchangeSection: String = "PLAYER",
    val workName: String = "",
    val pinned: Boolean = false,
    val formalType: String = "",
    val badgeType: String = "",
    val sourceVersionName: String = "",
    val contentRevision: Long? = null,
    val moderationStatus: String = "",
    val serverPostViewerCanEdit: Boolean? = null,
    val serverPostViewerCanDelete: Boolean? = null,
)
