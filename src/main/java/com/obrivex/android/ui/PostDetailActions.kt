/*
 * Lays out the post-detail dock as three evenly spaced actions, all built from one CommunityPost
 * snapshot. Like and favorite only pass their interaction kind to onToggleInteraction, so the
 * caller owns the toggle. The caller must supply an updated post before the icons and counts can
 * change. The comment action only scrolls notificationListState, in a coroutine launched in
 * detailScope.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.CommunityPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PostDetailActions(
    private val post: CommunityPost,
    private val onToggleInteraction: (CommunityInteractionKind) -> Unit,
    private val detailScope: CoroutineScope,
    private val notificationListState: LazyListState
) {
    @Composable operator fun invoke(modifier: Modifier) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The filled icon, the active flag and CommunityLikeColor all follow post.liked, so
            // they switch together.
            PostDockAction(
                label = "点赞",
                value = post.likeCount.compactCount(),
                icon = if (post.liked) PostDockIcons.LikeFilled else PostDockIcons.Like,
                active = post.liked,
                activeColor = CommunityLikeColor,
                onClick = { onToggleInteraction(CommunityInteractionKind.LIKE) }
            )
            // No activeColor is passed here, so the active favorite uses whatever color
            // PostDockAction applies when it is omitted.
            PostDockAction(
                label = "收藏",
                value = post.favoriteCount.compactCount(),
                icon = if (post.favorited) PostDockIcons.FavoriteFilled else PostDockIcons.Favorite,
                active = post.favorited,
                onClick = { onToggleInteraction(CommunityInteractionKind.FAVORITE) }
            )
            // The count shown is commentCount, but a click toggles no interaction; it only
            // scrolls.
            PostDockAction(
                label = "查看评论",
                value = post.commentCount.compactCount(),
                icon = PostDockIcons.Comment,
                onClick = { detailScope.launch { notificationListState.scrollToComments() } }
            )
        }
    }
}
