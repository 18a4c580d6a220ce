/*
 * Renders three creator rows for deployments, analytics and earnings in a column, with dividers
 * only between rows; each row's lambda sends its fixed section to the caller-supplied select
 * callback.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal class RunGroupContent(private val select: (CreatorStudioSection) -> Unit) {
    @Composable
    fun ColumnScope.Content() {
        CreatorRow("作品在线运行", "访问地址与部署状态", Icons.Default.Cloud) { select(CreatorStudioSection.Deployments) }
        HorizontalDivider()
        CreatorRow("数据中心", "查看作品表现", Icons.Default.Analytics) { select(CreatorStudioSection.Analytics) }
        HorizontalDivider()
        // A new row after this one would need a divider before it to match the pattern above.
        CreatorRow("收入中心", "收益与结算记录", Icons.Default.AccountBalanceWallet) { select(CreatorStudioSection.Earnings) }
    }
}
