/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package com.obrivex.android.ui

class PortalItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
