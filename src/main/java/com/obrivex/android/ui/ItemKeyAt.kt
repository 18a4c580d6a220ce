/*
 * Turns an index into a key by passing items[index] to key.
 */
package com.obrivex.android.ui

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Out-of-range indexes throw from the list lookup.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
