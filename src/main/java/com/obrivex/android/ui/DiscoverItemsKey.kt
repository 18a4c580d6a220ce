/*
 * Maps a list position to the key the stored function gives for the item there; an index outside
 * items throws.
 */
package com.obrivex.android.ui

class DiscoverItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any = this.key.invoke(items[p1])
}
