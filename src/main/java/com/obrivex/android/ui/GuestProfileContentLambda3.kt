/*
 * Wraps one call to guestProfileContentLambda as a two-argument function object. The constructor
 * captures sixteen values, and invoke adds a Composer and an Int taken from its untyped arguments.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured arguments and forwards them, with the composer, on each invocation.
class GuestProfileContentLambda3(
    val text1: String,
    val text2: String,
    val text3: String,
    val text4: String,
    val modifier: Modifier,
    val weight: Float,
    val scrollState: ScrollState,
    val text5: String,
    val onClick1: () -> Unit,
    val onClick2: () -> Unit,
    val onClick3: () -> Unit,
    val onClick4: () -> Unit,
    val onClick5: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Any?, Any?, Unit> {
    /**
     * p1 must be a Composer and p2 an Int; any other value, including null, makes a cast throw.
     */
    override fun invoke(p1: Any?, p2: Any?): Unit {
            // Captured values go in constructor order, then the two cast arguments.
            guestProfileContentLambda(
                text1,
                text2,
                text3,
                text4,
                modifier,
                weight,
                scrollState,
                text5,
                onClick1,
                onClick2,
                onClick3,
                onClick4,
                onClick5,
                changed,
                changed1,
                changed2,
                p1 as Composer,
                p2 as Int
              )
        }
}
