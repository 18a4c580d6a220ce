/*
 * Draws the category tab at a given index of a lazy row. It marks the tab selected when the
 * category's code equals the current selection, and reports that code when the tab is clicked.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.CommunityCategory

class CommunityFiltersItemContent(
  private val items: List<CommunityCategory>,
  private val selectedCategory: String,
  private val onCategory: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val category = items[index]
    CommunityCategoryTab(
      label = category.name,
      selected = selectedCategory == category.code,
      onClick = { onCategory(category.code) },
    )
  }
}
