/*
 * Renders the load-more row at the end of the community feed list. It reads the loading, error and
 * has-more flags from three Compose states and wires the row's trigger to the view model.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class CommunityLoadMoreItem(
    private val vm: AppViewModel,
    private val loadingMoreDelegate: State<Boolean>,
    private val errorDelegate: State<String?>,
    private val hasMoreDelegate: State<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            CommunityLoadMore(
                loadingMore = loadingMoreDelegate.value,
                errorMessage = errorDelegate.value,
                hasMore = hasMoreDelegate.value,
                onLoadMore = remember(vm) { vm::loadMoreCommunity },
            )
        }
    }
}
