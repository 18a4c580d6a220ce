package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Report button. It is never highlighted and calls onReport directly.
 */
private class ReviewReportItem(
    private val onReport: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        homeStoreReviewAction(
            label = "举报",
            active = false,
            onClick = onReport,
        )
    }
}
