/*
 * Builds lazy-list item content that renders the listing at each index as a work row, leaving
 * highlightMatches at its default.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppListing

private fun SearchWorkItemPlain(
    items: List<AppListing>,
    onOpenWork: (AppListing) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    SearchWorkRow(items[index], onOpenWork)
}
