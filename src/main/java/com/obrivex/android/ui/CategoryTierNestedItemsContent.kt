/*
 * Item content for a lazy list of category rows that merges in loaded data. Before a row is drawn,
 * each of its categories is copied with the work count taken from the entry in categories that has
 * the same code. The column count, selection and callback are shared by all rows.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.Category

public class CategoryTierNestedItemsContent(
    private val items: List<List<Category>>,
    private val columns: Int,
    private val selectedCategory: Category?,
    private val onSelect: (Category) -> Unit,
    private val categories: List<Category>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        CategoryTierRow(
            // Take the work count from the matching loaded category, if any.
            row =
                items.get(index = index).map { category ->
                    val remote: Category? = categories.firstOrNull { remote ->
                        remote.code == category.code
                    }
                    // The match is found by a linear search, and the first entry with that code
                    // wins. With no match, workCount becomes null even if the row's category had a
                    // value. A row of 4 checked against 30 loaded categories costs up to 120
                    // comparisons on each composition.
                    category.copy(
                        workCount = remote?.workCount,
                    )
                },
            columns = columns,
            selectedCategory = selectedCategory,
            onCategorySelect = onSelect,
        )
    }
}
