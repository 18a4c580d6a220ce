/*
 * Provides a review card's replies toggle: the label joins the formatted replyCount (converted to
 * Long for formatInteractionCount) with a collapse or expand word chosen by expanded, which also
 * drives selected.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppReview

internal class ReviewRepliesItem(
    private val review: AppReview,
    private val expanded: Boolean,
    private val onToggleReplies: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        homeStoreReviewAction(
            text = formatInteractionCount(review.replyCount.toLong()) + " 条回复 " + (if (
                expanded
            ) {
                "收起"
            } else {
                "展开"
            }),
            selected = expanded,
            onClick = onToggleReplies,
        )
    }
}
