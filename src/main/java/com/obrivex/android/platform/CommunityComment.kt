/*
 * Immutable comment value with author, moderation status, threading ids, like state and images.
 */
package com.obrivex.android.platform

/**
 * Only id, content, author and status are required; the other fields default to empty values, and
 * likedByMe defaults to null, which stays distinct from false.
 */
data class CommunityComment(
    val id: String,
    val content: String,
    val author: CommunityAuthor,
    val status: CommunityModerationStatus,
    val createdAt: String = "",
    val parentId: String = "",
    val rootId: String = "",
    val replyToNickname: String = "",
    val mineDeletable: Boolean = false,
    val isAuthor: Boolean = false,
    // 点赞计数 + 当前用户是否已点赞
    val likeCount: Long = 0L,
    val likedByMe: Boolean? = null,
    val images: List<String> = emptyList(),
    val createdAtRaw: String = "",
)
