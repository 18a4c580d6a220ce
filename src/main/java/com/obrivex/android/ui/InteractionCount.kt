/*
 * Turns a count into a short display string.
 */
package com.obrivex.android.ui

// 1000 以下原样显示，≥1000 缩写成 1K+/2.5K+，≥10000 按万取整为 nW+（最多 999W+）。
// 负数显示 "—"。
internal fun formatInteractionCount(value: Long): String = when {
    value < 0 -> "—"
    value < 1000 -> value.toString()
    // For 2500, decimal is 5 and whole is 2, giving "2.5K+"; for 3000, decimal is 0, giving "3K+".
    value < 10000 -> (value / 100 % 10).let { decimal ->
        // 整千时只保留整数部分
        val whole = value / 100 / 10
        val first = value / 1000
        if (decimal == 0L) "$first" else "$whole.${"$decimal"}"
    } + "K+"
    else -> "${(value / 10000).coerceAtMost(999)}W+"
}
