/*
 * Shows a hint in a column, with one text for the current-total view and another for a date-range
 * view.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.PortalWorksDisclosure(current: Boolean) {
    PortalHint(
        if (current) "日期不改变当前累计数。点金、点屎、收藏、评论是当前有效数量；区间事件不能直接相减得到过去的有效数量。"
        else "点金、点屎历史操作未完整保留，区间值显示 —；切换当前累计查看有效票数。其他数据为所选区间事件；作品名称、分类和状态为当前信息。"
    )
}
