/*
 * Builds a grid cell by index: it takes the work at that position and its cover from the shared
 * state, which is empty until loaded, and renders a cover card that reports a tap through
 * onChoose.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.WorkCommunity

internal class WorkCommunityItemContent(
    private val items: List<WorkCommunity>,
    private val state: WorkCommunityDirectoryState,
    private val onChoose: (WorkCommunity) -> Unit,
) : @Composable (LazyStaggeredGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val work = items[index]
        val cover = state.covers[work.id].orEmpty()
        // Keyed on onChoose and work so the card keeps a stable click lambda across
        // recompositions.
        val pickWork = remember(onChoose, work) { { onChoose(work) } }
        WorkCommunityCoverCard(work, cover, pickWork)
    }
}
