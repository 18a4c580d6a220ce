package com.obrivex.android.ui

/**
 * The key function must return non-null; an out-of-range index throws.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
