/*
 * Maps an index to the key of the message at that position.
 */
package com.obrivex.android.ui

internal class MessageListItemKey(
    private val key: (Any) -> Any,
    private val items: List<UiMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
