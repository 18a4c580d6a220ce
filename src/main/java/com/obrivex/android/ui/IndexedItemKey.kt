/*
 * Adapts an (index, message) key function to take only an index by looking up the message in
 * items.
 */
package com.obrivex.android.ui

private class IndexedItemKey(
    private val key: (Int, SystemMessage) -> Any,
    private val items: List<SystemMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
