/*
 * Renders one slot of a recommendation's social action column as a composable function of slot
 * index and width. Slot 0 shows the review control wired to the like and dirt callbacks. Slot 1
 * shows the favorite reaction with its count and nullable selection state. Every other index shows
 * the comment metric. The constructor captures the listing, callbacks and counts, so a caller can
 * hold one instance per listing and invoke it for each slot.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.obrivex.android.platform.AppListing

internal class RecommendationSocialAction(
    private val listing: AppListing,
    private val onLike: () -> Unit,
    private val onDirt: () -> Unit,
    private val metrics: DisplayedWorkMetrics,
    private val favorited: Boolean?,
    private val onFavorite: () -> Unit,
    private val comments: Long,
    private val onComment: () -> Unit,
) : @Composable (Int, Dp) -> Unit {
    @Composable
    override fun invoke(index: Int, width: Dp) {
        // Keying on both the listing id and the index gives each slot its own composition state
        // per listing, so remembered state is not carried from one listing's slot to another's.
        key(this.listing.id, index) {
            when (index) {
                0 -> {
                    RecommendationReview(
                        listing = this.listing,
                        width = width,
                        onGold = this.onLike,
                        onDirt = this.onDirt,
                    )
                }
                1 -> {
                    RecommendationReaction(
                        outline = RecommendationSocialIcons.favorite,
                        filled = RecommendationSocialIcons.favoriteSelected,
                        label = "收藏",
                        count = this.metrics.favorites,
                        selected = this.favorited,
                        accentColor = Color(4294951229L),
                        width = width,
                        onClick = this.onFavorite,
                    )
                }
                else -> {
                    // Negative indices and every index above 1 all render this comment metric.
                    RecommendationMetric(
                        icon = RecommendationSocialIcons.comment,
                        label = "评论",
                        value = this.comments,
                        loading = false,
                        iconTint = Color.White,
                        width = width,
                        onTap = this.onComment,
                    )
                }
            }
        }
    }
}
