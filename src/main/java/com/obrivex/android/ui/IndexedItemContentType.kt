/*
 * Maps each index to a content type, always returning null after reading that item.
 */
package com.obrivex.android.ui

private class IndexedItemContentType(
    private val items: List<SystemMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
