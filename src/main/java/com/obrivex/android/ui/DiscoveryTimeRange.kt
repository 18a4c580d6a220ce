package com.obrivex.android.ui

/**
 * Time-range filters, each pairing a display label with a day count; All carries 0.
 */
internal enum class DiscoveryTimeRange(val label: String, val days: Int) {
    All("全部时间", 0),
    Week("近7天", 7),
    Month("近30天", 30),
    HalfYear("近半年", 180)
}
