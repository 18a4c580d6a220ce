/*
 * Captures the inputs of lambda71 and forwards them, with the Composer and Int from each call, so
 * the whole set can be passed around as one composable-shaped function.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer

/** Passes the captured values, the composer and the change flags on to [lambda71]. */
internal class ProfileComponentsLambda71(
    private val text0: String?,
    private val items: List<*>?,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val text1: String?,
    private val onA: Function0<*>?,
    private val onB: Function0<*>?,
    private val onItem: Function1<*, *>?,
    private val onC: Function0<*>?,
    private val flag: Boolean?,
    private val onValue: Function1<*, *>?,
    private val slot: Function2<*, *, *>,
    private val count0: Int,
    private val count1: Int,
    private val count2: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(p1: Composer, p2: Int): Any? {
        // flag is a nullable Boolean and is passed as is, so null stays distinct from false. slot
        // is the only callback that cannot be null.
        return lambda71(
            text0, items, flag1, flag2, flag3, text1, onA, onB, onItem,
            onC, flag, onValue, slot, count0, count1, count2,
            p1, p2
        )
    }
}
