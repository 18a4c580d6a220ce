/*
 * Animates the given pager to index, suspending until the scroll completes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToMediaPage(mediaPagerState: PagerState, index: Int) {
    mediaPagerState.animateScrollToPage(index)
}
