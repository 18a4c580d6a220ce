/*
 * Provides a review card's delete action, built through homeStoreReviewAction; it is the only
 * action here that passes danger = true.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ReviewDeleteItem(
    private val onDelete: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        homeStoreReviewAction(
            text = "删除",
            danger = true,
            onClick = onDelete,
        )
    }
}
