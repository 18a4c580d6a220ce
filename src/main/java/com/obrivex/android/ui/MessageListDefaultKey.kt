/*
 * A key function that returns null for every item, whatever its input.
 */
package com.obrivex.android.ui

internal object MessageListDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
