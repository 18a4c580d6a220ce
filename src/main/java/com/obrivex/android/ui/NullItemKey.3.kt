package com.obrivex.android.ui

/**
 * Returns null for every item, so no item has its own key.
 */
private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
