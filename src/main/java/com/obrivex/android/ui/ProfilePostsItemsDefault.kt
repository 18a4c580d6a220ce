/*
 * A function object that takes any value, including null, and always returns null.
 */
package com.obrivex.android.ui

object ProfilePostsItemsDefault : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}
