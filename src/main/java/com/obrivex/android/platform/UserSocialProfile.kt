/*
 * Carries one user's profile, follow counts and the followingByMe, followsMe and mutual flags;
 * bio, banner, work and post counts and creatorVerified default to empty, zero or false.
 */
package com.obrivex.android.platform

data class UserSocialProfile(
    val userId: String,
    val username: String,
    val nickname: String,
    val avatarUrl: String,
    val followingCount: Long,
    val followerCount: Long,
    val mutualCount: Long,
    val followingByMe: Boolean,
    val followsMe: Boolean,
    val mutual: Boolean,
    val bio: String = "",
    val bannerUrl: String = "",
    val workCount: Long = 0,
    val postCount: Long = 0,
    val creatorVerified: Boolean = false,
)
