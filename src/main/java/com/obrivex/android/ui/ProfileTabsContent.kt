/*
 * Works out the tab counts for a loaded profile and shows the tabs, writing each chosen tab back
 * into the shared selectedTab state.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.UserProfile

@Composable
internal fun ProfileCollectionTabs(
    selectedTab: MutableState<ProfilePartProfileTab>,
    profile: State<UserProfile?>,
    favorites: State<List<MyActionItem>>,
    favoritePosts: State<List<CommunityPostSummary>>,
    contentStatus: State<Map<String, String?>>,
    likes: State<List<MyActionItem>>,
    likedPosts: State<List<CommunityPostSummary>>,
) {
    // A count of zero is treated like a missing profile: a workCount of 0 is passed as null, not
    // 0.
    val workCount = profile.value?.workCount?.takeIf { it > 0L }
    val postCount = profile.value?.postCount?.takeIf { it > 0L }
    // A saved or liked count is shown only once both of its lists (works and posts) have loaded.
    val favoriteCount = (favorites.value.size + favoritePosts.value.size)
        .toLong().takeIf { contentReady(contentStatus, "favorites") && contentReady(contentStatus, "favoritePosts") }
    // Adds liked works and liked posts, so 3 + 2 gives 5, and stays null until contentReady holds
    // for both keys.
    val likeCount = (likes.value.size + likedPosts.value.size)
        .toLong().takeIf { contentReady(contentStatus, "likes") && contentReady(contentStatus, "likedPosts") }
    // Unlike the guest tabs, choosing a tab here sets selectedTab.value directly.
    ProfilePartProfileTabs(selectedTab.value, workCount, postCount, favoriteCount, likeCount, null) { selectedTab.value = it }
}
