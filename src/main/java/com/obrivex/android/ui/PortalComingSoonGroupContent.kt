/*
 * Renders two creator rows with a divider between them inside a column. A tap on the first passes
 * Environment to select, and a tap on the second passes Earnings, so the caller decides what
 * choosing a section does.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal class PortalComingSoonGroupContent(
    private val select: (CreatorStudioSection) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
    CreatorRow(
        "创作用量",
        "AI 辅助制作产生的消耗",
        Icons.Default.AutoAwesome,
    ) { select(CreatorStudioSection.Environment) }
    // Sits only between the two rows, so the group has no line above or below it.
    HorizontalDivider()
    CreatorRow(
        "作品收入",
        "发布后的收益，在收入中心查看",
        Icons.Default.AccountBalanceWallet,
    ) { select(CreatorStudioSection.Earnings) }
}

}
