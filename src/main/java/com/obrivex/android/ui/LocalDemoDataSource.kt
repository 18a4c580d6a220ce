/*
 * Defines a read-only source of sample content for the UI, with fixed lists and maps plus lookups
 * by listing or author id; the default methods read the maps.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.platform.DirectMessageConversation
import com.obrivex.android.platform.DirectMessagePolicy
import com.obrivex.android.platform.DirectMessageRealtimeState
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.UserSocialProfile

interface LocalDemoDataSource {
    /**
     * The default methods below do not consult this flag.
     */
    val enabled: Boolean
    val listings: List<AppListing>
    val categories: List<Category>
    val profile: UserProfile
    val favorites: List<MyActionItem>
    val likes: List<MyActionItem>
    val activity: List<UserActivity>
    val reviews: Map<String, List<AppReview>>
    val bulletComments: Map<String, List<BulletComment>>
    val communityPosts: List<CommunityPostSummary>
    val communityCategories: List<CommunityCategory>
    val communityComments: List<CommunityComment>
    val selectedPost: CommunityPost
    val socialUsers: List<UserSocialProfile>
    val directPolicy: DirectMessagePolicy
    val conversations: List<DirectMessageConversation>
    val realtimeState: DirectMessageRealtimeState
    val profileWorks: List<AppListing>
    val systemMessages: List<SystemMessage>

    /**
     * Unlike the map lookups, this must return a non-null detail for any id, so each
     * implementation decides what an unknown id gives.
     */
    fun detailFor(listingId: String): AppDetail
    /**
     * A missing id gives an empty list, not null, so callers need no null check.
     */
    fun reviewsFor(listingId: String): List<AppReview> = reviews[listingId] ?: emptyList()
    /**
     * The default ignores listing and looks up by id alone.
     */
    fun bulletCommentsFor(listingId: String, listing: AppListing? = null): List<BulletComment> = bulletComments[listingId] ?: emptyList()
    fun authorProfile(authorId: String): UserSocialProfile
    fun authorListings(authorId: String): List<AppListing>
    /**
     * Takes the whole conversation, not an id, and returns its messages.
     */
    fun directThreadFor(conversation: DirectMessageConversation): List<DirectMessage>
}
