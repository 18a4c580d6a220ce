/*
 * Jumps a lazy list to its first item without animation, suspending until the jump completes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun discoverScrollToTop(state: LazyListState) {
    state.scrollToItem(0)
}
