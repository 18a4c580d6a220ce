/*
 * Gives every item a null content type, whatever the item is.
 */
package com.obrivex.android.ui

private object NullContentType1 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
