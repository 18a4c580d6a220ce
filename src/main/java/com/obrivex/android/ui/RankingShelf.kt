/*
 * Defines the six ranking shelves, each carrying its tab label, a metric code string, the name of
 * its score column and the icon drawn beside it.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The constants are declared Hot first and Dirt last, and that order is their ordinal order.
 */
internal enum class RankingShelf(val label: String, val metric: String, val metricLabel: String, val icon: ImageVector) {
    Hot("综合热榜", "TRENDING", "热度", Icons.Default.LocalFireDepartment),
    Likes("淘金榜", "LIKE", "含金量", WorkMetricIcons.Gold),
    New("新作榜", "NEW", "首次发布", Icons.Default.AutoAwesome),
    Updates("更新榜", "UPDATE", "更新天数", Icons.Default.Refresh),
    Downloads("下载榜", "DOWNLOAD", "下载", Icons.Default.Download),
    Dirt("屎里淘金榜", "DIRT", "含屎量", RecommendationSocialIcons.dirt)
}
