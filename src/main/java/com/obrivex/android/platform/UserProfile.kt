/*
 * Carries a user's account, contact, social-count and moderation fields. Optional fields have
 * defaults, so callers may pass only the core fields, and identity verification is derived from a
 * status string.
 */
package com.obrivex.android.platform

/**
 * 跨端用户资料
 */
data class UserProfile(
    val id: String,
    val username: String,
    val nickname: String,
    val phone: String,
    val phoneVerified: Boolean,
    val email: String,
    val emailVerified: Boolean,
    val avatarUrl: String,
    val bio: String = "",
    val bannerUrl: String = "",
    val followerCount: Long = 0,
    val followingCount: Long = 0,
    val workCount: Long = 0,
    val postCount: Long = 0,
    val profileModerationStatus: String = "APPROVED",
    val recommendationOptOut: Boolean = false,
    val directMessagePolicy: String = "FOLLOWING",
    val identityVerificationStatus: String = "UNVERIFIED",
    val role: String = "",
    val creatorVerified: Boolean? = null,
    val hasSubmittedWork: Boolean? = null,
) {
    /**
     * The status match ignores case, so "approved" also counts as verified, while "UNVERIFIED" or
     * any other value gives false.
     */
    val identityVerified: Boolean
        get() = identityVerificationStatus.equals("APPROVED", ignoreCase = true)
}
