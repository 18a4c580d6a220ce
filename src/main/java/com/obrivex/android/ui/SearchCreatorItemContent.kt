/*
 * Draws one creator row in a lazy list, where the item at the index must be a SearchCreator, and a
 * tap passes that creator's id to onOpenCreator.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.SearchCreator

/**
 * 创作者条目内容
 *
 * @property items 条目集合
 * @property onOpenCreator 点击创作者时通知外层打开创作者页
 */
private class SearchCreatorItemContent(
    private val items: List<Any?>,
    private val onOpenCreator: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val creator = items[index] as SearchCreator
        SearchCreatorRow(
            creator = creator,
            onClick = remember(onOpenCreator, creator) {
                OpenCreatorAction(
                    onOpenCreator = onOpenCreator,
                    creator = creator
                )
            }
        )
    }

}
