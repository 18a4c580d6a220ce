/*
 * Supplies the list's header row: each invoke draws DiscoveryHeader with the stored menu and
 * search callbacks and ignores the item scope and the other two arguments.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DiscoverHeaderItem(
    private val onMenu: () -> Unit,
    private val onSearch: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        DiscoveryHeader(onMenu, onSearch)
    }
}
