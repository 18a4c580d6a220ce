package com.obrivex.android.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException outside items; key receives the element itself, possibly
     * null.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
