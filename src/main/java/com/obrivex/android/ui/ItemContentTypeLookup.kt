/*
 * Turns a list index into a content type by passing the item at that index to contentType.
 */
package com.obrivex.android.ui

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
