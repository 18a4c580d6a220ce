/*
 * Lists chapters as tappable rows inside one group, and tapping a row writes its id into the
 * shared chapter state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChapterListContent(private val chapters: List<Pair<String, String>>, private val chapter: MutableState<String>) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        // One row per chapter, skipping the first entry
        CreatorGroup { chapters.drop(1).forEach { (id, title) ->
            CreatorRow(title = title, icon = Icons.Default.MenuBook, action = remember(chapter, id) { { chapter.value = id } })
            // A divider follows every row, including the last one.
            HorizontalDivider()
        } }
    }
}
