/*
 * Adapts a key function taking index and listing into an index-only lazy-list key lookup.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

private class RankingWorkItemKey(
    private val key: (Int, AppListing) -> Any,
    private val items: List<AppListing>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
