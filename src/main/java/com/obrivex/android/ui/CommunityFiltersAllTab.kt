/*
 * Draws the leading all-categories tab for a lazy row; the item scope argument goes unused.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CommunityFiltersAllTab(
  private val selectedCategory: String,
  private val onCategory: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // An empty selection code means this tab is selected, and clicking reports the empty code.
    CommunityCategoryTab(
      label = "全部",
      selected = selectedCategory.isEmpty(),
      onClick = { onCategory("") },
    )
  }
}
