/*
 * Shows the empty state for a profile post list with a storefront icon and a title that
 * interpolates the given action; its button calls onSearch.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.runtime.Composable

internal class EmptyPostsState(
    private val action: String,
    private val onSearch: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val action = this.action
        ProfilePartProfileEmptyState(icon = Icons.Default.Storefront, title = "还没有${action}过作品", body = "发现感兴趣的作品，留在这里下次继续探索。", actionLabel = "去发现作品", onAction = this.onSearch)
    }

}
