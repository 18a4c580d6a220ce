/*
 * Turns an item-based key function into one that takes a list index, reading the element from
 * items first.
 */
package com.obrivex.android.ui

/** 按下标取出列表元素并计算其 key。 */
class PortalWorksKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
