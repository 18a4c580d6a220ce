/*
 * Draws a preview section of the hot listings. A header with an action switches the shared view
 * state to the full hot view. Below it come the first listings and a load indicator whose retry
 * always refreshes, with no paging.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.AppListing

private class HotSectionItem(
    private val viewState: MutableState<SearchView>,
    private val hot: SearchContentState<AppListing>,
    private val onOpenWork: (AppListing) -> Unit,
    private val hotController: SearchContentController<AppListing>,
) {
    @Composable
    @NonRestartableComposable
    fun LazyItemScope.Content() {
        val state = viewState
        val state1 = hot
        val function = onOpenWork
        val controller = hotController
        Column {
            val localFireDepartment = Icons.Default.LocalFireDepartment
            // Writing SearchView.Hot into the shared MutableState lets whatever reads viewState
            // switch to the full hot view.
            val onMore = remember(state) {
                { state.value = SearchView.Hot }
            }
            SearchSectionHeader(
                title = "热门游戏",
                icon = localFireDepartment,
                actionText = "更多",
                onAction = onMore,
            )
            // At most two listings are shown: with one item only one row appears, and with none no
            // rows appear.
            SearchWorkRows(state1.items.take(2), function, true)
            // Unlike the footer items, retry here always refreshes from scratch and never requests
            // the next page.
            val onRetry = remember(controller) { controller::refresh }
            SearchLoadState(state1, onRetry)
        }
    }
}
