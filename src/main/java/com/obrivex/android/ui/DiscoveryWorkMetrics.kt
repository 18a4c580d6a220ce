/*
 * Emits four labelled metric items as siblings in the caller's flow row, so that row's spacing and
 * wrapping apply.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppListing

internal class DiscoveryWorkMetrics(private val listing: AppListing) {
    @Composable
    fun FlowRowScope.Content() {
        val metrics = rememberDisplayedWorkMetrics(listing)
        RealDiscoveryMetric(WorkMetricIcons.Eye, metrics.views, "浏览")
        RealDiscoveryMetric(WorkMetricIcons.Gold, metrics.likes, "点金")
        RealDiscoveryMetric(WorkMetricIcons.Star, metrics.favorites, "收藏")
        // Unlike the three above, this count is read directly from the listing rather than from
        // the remembered metrics.
        RealDiscoveryMetric(WorkMetricIcons.Comment, listing.commentCount, "评论")
    }
}
