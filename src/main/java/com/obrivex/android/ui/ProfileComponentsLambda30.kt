/*
 * Stores the list, flags, text and callbacks for lambda30 and calls it with them, followed by the
 * Composer and Int that Compose supplies.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer

/** Passes the captured values, the composer and the change flags on to [lambda30]. */
internal class ProfileComponentsLambda30(
    private val items: List<*>?,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val text: String?,
    private val onFirst: Function0<*>?,
    private val onSecond: Function0<*>?,
    private val onItem: Function1<*, *>?,
    private val onThird: Function0<*>?,
    private val count: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(p1: Composer, p2: Int): Any? {
        // Only the three flags and count are non-null. Every other captured value is passed on
        // even when it is null.
        return lambda30(
            items, flag1, flag2, flag3, text, onFirst, onSecond, onItem, onThird,
            count, p1, p2
        )
    }
}
