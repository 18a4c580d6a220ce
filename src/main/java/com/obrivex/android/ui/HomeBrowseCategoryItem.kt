/*
 * Renders one category chip for a lazy-list index by reading the category at that position in
 * items, so the index must be within the list.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.Category

private class HomeBrowseCategoryItem(
    private val items: List<Category>,
    private val selectedCategoryId: String?,
    private val onSelectCategory: (String?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // The chip is selected when its id equals selectedCategoryId; tapping the selected chip
        // sends null to clear it. For example, with "a" selected, tapping "a" sends null and
        // tapping "b" sends "b".
        homeStoreHomeCategoryChip(
            label = category.name,
            selected = selectedCategoryId == category.id,
            onClick = { onSelectCategory(if (selectedCategoryId == category.id) null else category.id) },
        )
    }
}
