/*
 * Turns an item-based contentType function into one that takes a list index instead.
 */
package com.obrivex.android.ui

/** 按下标取出列表元素并计算其 contentType。 */
class PortalWorksContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside the bounds of items throws here rather than returning a value.
        return contentType.invoke(items[index])
    }
}
