/*
 * Defines the discovery tabs, each pairing a display label with a sort string.
 */
package com.obrivex.android.ui

internal enum class RealDiscoveryShelf(val label: String, val apiSort: String) {
    Official("首推", ""),
    Selected("精选", "selected"),
    New("新品", "new"),
    Hot("热门", "hot"),
    /**
     * Downloadable uses the same "new" sort as New, so the sort value alone does not tell them
     * apart.
     */
    Downloadable("本地", "new"),
    OpenSource("开源", "open")
}
