/*
 * Renders the leading 全部 chip in a lazy row of category chips; the chip shows as selected only
 * while no category id is chosen.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AllCategoryChipItem(
    private val selectedCategoryId: String?,
    private val onSelectCategory: (String?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Clicking always passes null, so this chip clears any category filter rather than
        // toggling.
        homeStoreHomeCategoryChip("全部", selectedCategoryId == null) { onSelectCategory(null) }
    }
}
