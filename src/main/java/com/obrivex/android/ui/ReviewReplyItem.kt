/*
 * Provides a review card's reply action; each click calls onReply with null rather than with a
 * particular reply.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.AppReviewReply

internal class ReviewReplyItem(
    private val onReply: (AppReviewReply?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Keyed on onReply, so the click lambda keeps the same identity across recompositions
        // until a new callback arrives.
        val reviewReplyItemClick = remember(onReply) {
            reviewReplyItemClick@ {
                onReply(null)
            }
        }
        homeStoreReviewAction(
            text = "回复",
            selected = false,
            onClick = reviewReplyItemClick,
        )
    }
}
