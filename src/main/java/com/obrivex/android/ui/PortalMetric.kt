/*
 * Defines eight portal metrics, each pairing a display label with a field name.
 */
package com.obrivex.android.ui

enum class PortalMetric(val label: String, val field: String) {
    VIEW("浏览", "views"),
    RUN("运行", "runs"),
    DOWNLOAD("下载", "downloads"),
    GOLD("点金", "goldCount"),
    DIRT("点屎", "dirtCount"),
    FAVORITE("收藏", "favorites"),
    COMMENT("评论", "comments"),
    SHARE("分享", "shares")
}
