/*
 * Looks up a message's content type by index, and an out-of-range index throws.
 */
package com.obrivex.android.ui

internal class MessageListItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<UiMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
