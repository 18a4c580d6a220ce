/*
 * Renders the empty state for a ranking shelf with no entries, using the shelf's icon and a
 * shelf-specific title; refresh bumps the shared counter.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RankingShelfEmptyContent(
    private val shelf: RankingShelf,
    private val refreshKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RealDiscoveryEmptyState(
            icon = shelf.icon,
            title = when (shelf) {
                // Downloads and Likes get their own titles; every other shelf falls back to the
                // generic one.
                RankingShelf.Downloads -> "这段时间还没有下载数据"
                RankingShelf.Likes -> "这段时间还没有点金数据"
                else -> "这段时间还没有上榜作品"
            },
            body = "切换统计周期，或者去发现页看看最新作品。",
            onRefresh = {
                refreshKey.value = refreshKey.value + 1
            },
        )
    }
}
