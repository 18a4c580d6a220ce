/*
 * After submit, scrolls to item 0 on a content error, else item 1.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollEditAfterSubmit(editScroll: LazyListState, contentError: Boolean) {
    editScroll.scrollToItem(if (contentError) 0 else 1)
}
