/*
 * Packs the inputs of lambda43, including a nullable UserProfile, a nullable id and nine optional
 * callbacks, into an object that Compose can call with a Composer and an Int.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import com.obrivex.android.platform.UserProfile

/** Passes the captured values, the composer and the change flags on to [lambda43]. */
internal class ProfileComponentsLambda43(
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val profile: UserProfile?,
    private val id: Long?,
    private val onA: Function0<*>?,
    private val onB: Function0<*>?,
    private val onC: Function0<*>?,
    private val onD: Function0<*>?,
    private val onE: Function0<*>?,
    private val onF: Function0<*>?,
    private val onG: Function0<*>?,
    private val onH: Function0<*>?,
    private val onI: Function0<*>?,
    private val flag3: Boolean,
    private val count0: Int,
    private val count1: Int,
    private val count2: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(p1: Composer, p2: Int): Any? {
        // Each call forwards the same captured values in constructor order, so profile and id
        // reach lambda43 as null if they were built as null. p1 and p2 come last.
        return lambda43(
            flag1, flag2, profile, id, onA, onB, onC, onD, onE,
            onF, onG, onH, onI, flag3, count0, count1, count2,
            p1, p2
        )
    }
}
