/*
 * Renders the recommended-works section: a header whose action switches the shared view state to
 * the Picks view, a featured grid of at most the first two listings, and a load state bound to the
 * picks controller's refresh.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.AppListing

private class PicksSectionItem(
    private val viewState: MutableState<SearchView>,
    private val picks: SearchContentState<AppListing>,
    private val onOpenWork: (AppListing) -> Unit,
    private val pickController: SearchContentController<AppListing>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column {
            SearchSectionHeader(
                title = "推荐作品",
                icon = Icons.Default.SportsEsports,
                actionText = "更多",
                onAction = { viewState.value = SearchView.Picks }
            )
            // take(2) caps the grid at two listings. Shorter lists, including an empty one, pass
            // through unchanged.
            SearchFeaturedGrid(picks.items.take(2), onOpenWork)
            SearchLoadState(picks, pickController::refresh)
        }
    }
}
