/*
 * Click handler for a category chip that toggles the selection in the view model.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.State

import com.obrivex.android.platform.Category

internal class SelectCategory(
    private val vm: AppViewModel,
    private val category: Category,
    private val selectedCategoryIdState: State<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Choosing the already selected category passes null, which clears the selection. For
        // example, if discoverScreenSelectedCategoryId() gives "games" and this category's id is
        // "games", it sends null; otherwise it sends this category's id.
        vm.selectCategory(if (selectedCategoryIdState.discoverScreenSelectedCategoryId() == this.category.id) null else this.category.id)
    }
}
