/*
 * Turns a list index into a non-null key by passing the item at that index to key.
 */
package com.obrivex.android.ui

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
