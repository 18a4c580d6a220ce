/*
 * Shows the discovery error state, with a retry button that calls refresh.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable

@Composable
internal fun DiscoverEmptyStateItem(error: String?, official: Boolean, refresh: () -> Unit) {
    RealDiscoveryEmptyState(
        icon = Icons.Default.Refresh,
        title = error ?: "作品加载失败",
        detail = if (official) "暂时无法获取首推内容，请稍后重试。" else "请刷新后重试，或换个分类看看。",
        onRetry = refresh,
        retryLabel = "重试",
    )
}
