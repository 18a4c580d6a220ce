package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until the scroll animation ends; the scope argument is not used.
 */
private class ScrollToFirstCommentItem(private val notificationListState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Index 1 is the item right after the post author item.
        notificationListState.animateScrollToItem(index = 1)
    }
}
