/*
 * Provides a review card's like action: the label prefix and the selected state both follow
 * review.likedByMe, and the label ends with likeCount as rendered by formatInteractionCount.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppReview

internal class ReviewLikeItem(
    private val review: AppReview,
    private val onToggleLike: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        homeStoreReviewAction(
            text = (if (review.likedByMe) {
                "已赞 "
            } else {
                "赞 "
            }) + formatInteractionCount(review.likeCount),
            selected = review.likedByMe,
            onClick = onToggleLike,
        )
    }
}
