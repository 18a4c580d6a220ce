/*
 * Provides a review card's content as a plain LazyListScope builder rather than a composable: it
 * forwards the review, the expanded flag, every action callback and the receiving scope unchanged
 * to homeStoreReviewCardContent, which emits the card's items into that scope.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.AppReviewReply

internal class ReviewCardLazyListLambda(
    private val review: AppReview,
    private val onToggleLike: () -> Unit,
    private val expanded: Boolean,
    private val onToggleReplies: () -> Unit,
    private val onReply: (AppReviewReply?) -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val onReport: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        homeStoreReviewCardContent(
            review = review,
            onToggleLike = onToggleLike,
            expanded = expanded,
            onToggleReplies = onToggleReplies,
            onReply = onReply,
            onEdit = onEdit,
            onDelete = onDelete,
            onReport = onReport,
            scope = scope,
        )
    }
}
