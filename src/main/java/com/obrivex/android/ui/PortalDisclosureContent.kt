package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.obrivex.android.core.JsonValue

@Composable
internal fun ColumnScope.PortalDisclosureContent(
    value: JsonValue,
    supported: Boolean,
) {
    PortalHint("轻触或横向滑动图表查看数值。周、月仅汇总所选日期。")
    // The retention note is shown only when historyAvailableFrom is non-blank.
    if (text(value, "historyAvailableFrom").isNotBlank()) {
        PortalHint("完整区间记录从 ${text(value, "historyAvailableFrom")} 起保留。更早的缺失记录显示“—”。")
    }
    // This notice names only the 7, 30 and 90-day options.
    if (!supported) PortalHint("当前仅支持近 7 / 30 / 90 天访问历史；区间互动与单作品统计暂未提供。")
}
