/*
 * Maps a list index to a key by applying key to the item there.
 */
package com.obrivex.android.ui

private class ItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
