/*
 * Draws one category chip per list index. It reads the Category at that position and derives its
 * label, id and active flag. It then wires a click handler that toggles the selection through the
 * view model.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.obrivex.android.platform.Category

class DiscoverCategoryContent(
    private val items: List<Category>,
    private val vm: AppViewModel,
    private val selectedCategoryIdState: State<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        val category = items[p2]
        val label = category.name
        // A blank code falls back to the category id; for example, code " " with id "c7" yields
        // "c7".
        val id = category.code.ifBlank { category.id }
        // The chip is active only when the selected id equals category.id, not the derived id
        // above.
        val behavior = selectedCategoryIdState.discoverScreenSelectedCategoryId() == category.id
        DiscoveryCategoryChip(
            label = label,
            id = id,
            active = behavior,
            onClick = remember(vm, selectedCategoryIdState, category) {
                SelectCategory(vm, category, selectedCategoryIdState)
            },
        )
    }
}
