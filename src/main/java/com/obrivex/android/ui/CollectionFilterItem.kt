/*
 * Renders the profile collection filter row from observed state: it reads the selected collection
 * type and the sizes of the liked and favorite post lists, then writes the user's selection back
 * into the shared mutable type.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.CommunityPostSummary

internal class CollectionFilterItem(
    private val communityType: MutableState<ProfilePartProfileCollectionType>,
    private val likedPosts: State<List<CommunityPostSummary>>,
    private val contentStatus: State<Map<String, String?>>,
    private val favoritePosts: State<List<CommunityPostSummary>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val type = this.communityType.value
        val likedCount = this.likedPosts.value.size
        val contentStatus = this.contentStatus
        // Each count is passed only when contentReady returns true for its key in the status map,
        // otherwise null; with three liked posts and "likedPosts" not ready, likedCount is null.
        ProfilePartProfileCollectionFilters(selected = type, likedCount = if (contentReady(
                contentStatus,
                "likedPosts"
            )
        ) likedCount else null, favoriteCount = if (contentReady(
                contentStatus,
                "favoritePosts"
            )
        ) this.favoritePosts.value.size else null, onSelect = { this.communityType.value = it } )
    }

}
