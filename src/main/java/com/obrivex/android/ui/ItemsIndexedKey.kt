/*
 * Adapts an index-and-post key function into the index-only key lookup a lazy list takes.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary

private class ItemsIndexedKey(
    private val key: (Int, CommunityPostSummary) -> Any,
    private val items: List<CommunityPostSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
