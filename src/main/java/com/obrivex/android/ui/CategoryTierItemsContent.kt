/*
 * Item content for a lazy list of category rows: each call draws the row at the given index, using
 * the column count, selection and select callback shared by all rows.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.Category

public class CategoryTierItemsContent(
    private val items: List<List<Category>>,
    private val columns: Int,
    private val selectedCategory: Category?,
    private val onSelect: (Category) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items.get throws IndexOutOfBoundsException for an index outside items, so the list's
        // item count must equal items.size.
        CategoryTierRow(
            row = items.get(index = index),
            columns = columns,
            selectedCategory = selectedCategory,
            onCategorySelect = onSelect,
        )
    }
}
