/*
 * Provides a review card's edit action, always rendered unselected, with clicks passed straight to
 * onEdit.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ReviewEditItem(
    private val onEdit: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        homeStoreReviewAction(
            text = "修改",
            selected = false,
            onClick = onEdit,
        )
    }
}
