/*
 * Turns an item-based content-type function into index form by reading items[index].
 */
package com.obrivex.android.ui

internal class SocialUsersItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
