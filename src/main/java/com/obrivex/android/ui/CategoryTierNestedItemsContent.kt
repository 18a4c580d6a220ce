package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.obrivex.android.platform.Category
import kotlin.jvm.internal.Lambda

/**
 * Rows come from items, and categories is the loaded list that supplies work counts, matched by
 * code.
 */
public class CategoryTierNestedItemsContent(
    private val items: List<List<Category>>,
    private val columns: Int,
    private val selectedCategory: Category?,
    private val onSelect: (Category) -> Unit,
    private val categories: List<Category>,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        CategoryTierRow(
            // Take the work count from the matching loaded category, if any.
            categories =
                items.get(index = index).map { category ->
                    val remote: Category? = categories.firstOrNull { remote ->
                        remote.code == category.code
                    }
                    // If no loaded category has this code, workCount becomes null and the row's
                    // own count is dropped. With duplicate codes, the first match wins.
                    category.copy(
                        workCount = remote?.workCount,
                    )
                },
            columns = columns,
            selectedCategory = selectedCategory,
            onSelect = onSelect,
        )
    }
}
