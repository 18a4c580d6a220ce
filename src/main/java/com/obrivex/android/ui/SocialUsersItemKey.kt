/*
 * Turns an item-based key function into index form using items[index].
 */
package com.obrivex.android.ui

internal class SocialUsersItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
