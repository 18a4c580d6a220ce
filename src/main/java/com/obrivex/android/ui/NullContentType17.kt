/*
 * Gives every item a null content type, whatever the item is.
 */
package com.obrivex.android.ui

/**
 * 没有额外语义内容类型。
 */
private object NullContentType17 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
