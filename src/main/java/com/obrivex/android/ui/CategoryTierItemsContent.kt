package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.obrivex.android.platform.Category
import kotlin.jvm.internal.Lambda

public class CategoryTierItemsContent(
    private val items: List<List<Category>>,
    private val columns: Int,
    private val selectedCategory: Category?,
    private val onSelect: (Category) -> Unit,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Draws one row per lazy index. Columns, the selection and onSelect are the same for every
     * row.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        CategoryTierRow(
            categories = items.get(index = index),
            columns = columns,
            selectedCategory = selectedCategory,
            onSelect = onSelect,
        )
    }
}
