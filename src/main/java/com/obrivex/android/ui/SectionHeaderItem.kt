/*
 * Draws the title header above a search results list, choosing its text and icon from the view
 * shown.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable

private class SectionHeaderItem(
    private val displayedView: SearchView,
) {
    @Composable
    @NonRestartableComposable
    fun LazyItemScope.Content() {
        // Only SearchView.Hot gets the fire icon and hot title. Every other view falls back to the
        // second title with the SportsEsports icon. No action is passed to this header.
        SearchSectionHeader(
            title = if (displayedView == SearchView.Hot) "热门游戏" else "推荐作品",
            icon = if (displayedView == SearchView.Hot) Icons.Default.LocalFireDepartment else Icons.Default.SportsEsports,
        )
    }
}
