package com.obrivex.android.ui

/**
 * Always returns null, whatever the item, so lazy lists fall back to position-based keys.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
