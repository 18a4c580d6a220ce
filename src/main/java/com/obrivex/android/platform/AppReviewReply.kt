/*
 * Immutable reply record tied to a review through reviewId, which also carries replyTo user and
 * reply identifiers, a like count and per-viewer flags.
 */
package com.obrivex.android.platform

data class AppReviewReply(
    val id: String,
    val reviewId: String,
    val userId: String,
    val username: String,
    val nickname: String,
    val avatarUrl: String,
    val replyToUserId: String,
    val replyToUsername: String,
    val replyToNickname: String,
    val replyToReplyId: String,
    val content: String,
    val mineEditable: Boolean,
    val isAuthor: Boolean,
    val likeCount: Long,
    val likedByMe: Boolean,
    val createdAt: String
)
