/*
 * Shows the empty state for a discovery shelf with no works, picking icon and title by shelf and
 * using refresh as the retry action.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.runtime.Composable

@Composable
internal fun DiscoverShelfEmptyStateItem(shelf: RealDiscoveryShelf, refresh: () -> Unit) {
    RealDiscoveryEmptyState(
        icon = if (shelf == RealDiscoveryShelf.OpenSource) Icons.Default.Terminal else Icons.Default.NewReleases,
        title = when (shelf) {
            RealDiscoveryShelf.Downloadable -> "暂无提供 APK 下载的作品"
            RealDiscoveryShelf.OpenSource -> "暂无已标记为开源的作品"
            else -> "当前没有已上架作品"
        },
        detail = "换个分类或稍后刷新再看看。",
        onRetry = refresh,
    )
}
