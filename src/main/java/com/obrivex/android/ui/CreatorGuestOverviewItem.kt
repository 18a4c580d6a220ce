/*
 * Builds a guest overview block for a lazy list item: a titled column over two rows of two
 * management entries. Tapping an entry passes its fixed CreatorStudioSection to the constructor's
 * select callback, so the caller decides what selection does.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CreatorGuestOverviewItem(
    private val select: (CreatorStudioSection) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            GuestSectionTitle("随时掌握作品动态", "登录后使用")
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) on both entries splits the row's width equally after the 10.dp gap.
                // remember keyed on select reuses each click lambda across recompositions and
                // rebuilds it only when a different select arrives.
                GuestManagementEntry("数据中心", "浏览游玩 · 互动表现", Icons.Default.BarChart, Modifier.weight(1f), remember(select) { { select(CreatorStudioSection.Analytics) } })
                GuestManagementEntry("收入中心", "作品收益 · 结算记录", Icons.Default.AccountBalanceWallet, Modifier.weight(1f), remember(select) { { select(CreatorStudioSection.Earnings) } })
            }
            // The second row repeats the first row's spacing, alignment and weights, so its two
            // entries line up under the ones above.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GuestManagementEntry("作品管理", "版本进度 · 审核状态", Icons.Default.FolderOpen, Modifier.weight(1f), remember(select) { { select(CreatorStudioSection.Works) } })
                GuestManagementEntry("作品服务", "在线运行 · 云端能力", Icons.Default.CloudQueue, Modifier.weight(1f), remember(select) { { select(CreatorStudioSection.Services) } })
            }
        }
    }
}
