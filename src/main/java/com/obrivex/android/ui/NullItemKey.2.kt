package com.obrivex.android.ui

/**
 * Maps every value to null, whatever the value is.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
