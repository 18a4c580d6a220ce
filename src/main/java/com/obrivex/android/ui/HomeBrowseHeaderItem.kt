/*
 * Supplies the header row of the home browse lazy list as an item-content object. It forwards the
 * feed choice, loading flag, error text and their callbacks to homeStoreHomeBrowseHeader.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeBrowseHeaderItem(
    private val showingFollowing: Boolean,
    private val loading: Boolean,
    private val error: String?,
    private val onSearch: () -> Unit,
    private val onSelectFeed: (Boolean) -> Unit,
    private val onRetry: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        homeStoreHomeBrowseHeader(showingFollowing, loading, error, onSearch, onSelectFeed, onRetry)
    }
}
