/*
 * Immutable review record for a listing that bundles the author's profile, rating, text, version
 * and per-viewer flags; data class equality compares every field.
 */
package com.obrivex.android.platform

data class AppReview(
    val id: String,
    val listingId: String,
    val userId: String,
    val username: String,
    val nickname: String,
    val avatarUrl: String,
    val rating: Int,
    val content: String,
    val version: String,
    val likeCount: Long,
    val likedByMe: Boolean,
    val mineEditable: Boolean,
    val createdAt: String,
    val replyCount: Int,
    val isAuthor: Boolean
)
