/*
 * Adds one list item holding a horizontal chip row for picking a browse category: an all chip
 * first, then one chip per category, each reporting its id through the single selection callback.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.Category

/**
 * Category ids must be unique and must not equal the all chip's key, because both serve as item
 * keys in the same row.
 */
internal fun LazyListScope.homeBrowseCategoryRowContent(
    selectedCategoryId: String,
    displayCategories: List<Category>,
    onSelectCategory: (String) -> Unit,
) {
    item {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The "all" chip comes before the category chips
            item(key = "category_all") {
                // The all chip reports an empty id and is highlighted whenever the selected id is
                // blank, so a whitespace-only id also lights it.
                HomeBrowseAllCategoryContent(
                    selected = selectedCategoryId.isBlank(),
                    onClick = { onSelectCategory("") },
                )
            }
            items(
                count = displayCategories.size,
                key = { index -> displayCategories[index].id },
            ) { index ->
                val category = displayCategories[index]
                HomeBrowseCategoryItemContent(
                    category = category,
                    selected = selectedCategoryId == category.id,
                    onClick = { onSelectCategory(category.id) },
                )
            }
        }
    }
}
