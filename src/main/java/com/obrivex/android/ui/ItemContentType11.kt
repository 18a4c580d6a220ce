/*
 * Returns the content type computed for the item at a given list index.
 */
package com.obrivex.android.ui

/**
 * 内容类型
 */
private class ItemContentType11(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
