package com.obrivex.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppListing

internal class DiscoveryWorkMetrics(private val listing: AppListing) {
    @Composable
    fun FlowRowScope.Content() {
        val metrics = rememberDisplayedWorkMetrics(listing)
        RealDiscoveryMetric(WorkMetricIcons.eye, metrics.views, "浏览")
        RealDiscoveryMetric(WorkMetricIcons.gold, metrics.likes, "点金")
        RealDiscoveryMetric(WorkMetricIcons.star, metrics.favorites, "收藏")
        // Comment count comes straight from the listing, while the other three counts use the
        // remembered displayed metrics.
        RealDiscoveryMetric(WorkMetricIcons.comment, listing.commentCount, "评论")
    }
}
