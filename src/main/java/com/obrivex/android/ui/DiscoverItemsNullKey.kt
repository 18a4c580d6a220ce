/*
 * Key function that returns null for every input.
 */
package com.obrivex.android.ui

object DiscoverItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
