/*
 * Provides a review card's report action, always rendered unselected, with clicks passed straight
 * to onReport.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ReviewReportItem(
    private val onReport: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        homeStoreReviewAction(
            text = "举报",
            selected = false,
            onClick = onReport,
        )
    }
}
