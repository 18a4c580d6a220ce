/*
 * Selector that ignores its argument and returns null for every item.
 */
package com.obrivex.android.ui

private object HomeBrowseNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
