/*
 * Jumps the edit list straight to item 1, without animation.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollEditToItemOne(editScroll: LazyListState) {
    editScroll.scrollToItem(1)
}
