/*
 * Builds lazy-list item content that shows the creator at each index as a clickable row.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.SearchCreator

private fun SearchCreatorItem(
    items: List<SearchCreator>,
    onOpenCreator: (SearchCreator) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val creator = items[index]
    val onClick = remember(onOpenCreator, creator) {
        { onOpenCreator(creator) }
    }
    SearchCreatorRow(creator = creator, onClick = onClick)
}
