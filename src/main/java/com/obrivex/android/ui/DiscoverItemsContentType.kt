/*
 * Maps a list position to the content type of the item at that index, using the stored function;
 * the result may be null.
 */
package com.obrivex.android.ui

class DiscoverItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
