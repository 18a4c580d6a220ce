/*
 * A key function that ignores its item and returns null every time.
 */
package com.obrivex.android.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
