/*
 * Maps a grid index to its staggered-grid span by applying the span function to the work at that
 * position.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.obrivex.android.platform.WorkCommunity

private class WorkCommunityItemSpan(
    private val span: (WorkCommunity) -> StaggeredGridItemSpan,
    private val items: List<WorkCommunity>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
