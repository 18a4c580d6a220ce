/*
 * Immutable model of one comment on a listing, with the author's details, ownership flags and
 * reply links. Optional fields default to empty strings or lists, zero likes or PUBLISHED.
 * likedByMe, unlike the other flags, is nullable and defaults to null.
 */
package com.obrivex.android.platform

data class BulletComment(
    val id: String,
    val listingId: String,
    val userId: String,
    val username: String,
    val nickname: String,
    val avatarUrl: String,
    val content: String,
    val mineDeletable: Boolean,
    val isAuthor: Boolean,
    val createdAt: String,
    val parentCommentId: String = "",
    val replyToNickname: String = "",
    val moderationStatus: String = "PUBLISHED",
    val likeCount: Long = 0,
    val likedByMe: Boolean? = null,
    val images: List<String> = emptyList(),
    val createdAtRaw: String = "",
)
