/*
 * Draws one featured grid in a lazy list, where the item at the index must be a list of
 * AppListing, and passes onOpenWork to the grid unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppListing

/**
 * 推荐结果条目内容
 *
 * @property items 条目集合
 * @property onOpenWork 点击作品时通知外层打开详情
 */
internal class SearchFeaturedItemContent(
    private val items: List<Any?>,
    private val onOpenWork: (AppListing) -> Unit
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        SearchFeaturedGrid(
            works = items[index] as List<AppListing>,
            onOpenWork = onOpenWork
        )
    }
}
