/*
 * Maps a lazy-list index to the key of that item.
 */
package com.obrivex.android.ui

private class HomeBrowseItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
