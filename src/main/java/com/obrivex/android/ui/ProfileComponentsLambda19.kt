/*
 * Holds captured values and passes them, plus a Composer and an Int, to lambda19 whenever Compose
 * calls it as a composable function. All fields are read-only vals, so each different set of
 * inputs needs its own instance.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Passes the captured values, the composer and the change flags on to [lambda19]. */
internal class ProfileComponentsLambda19(
    private val hasUnsavedTextChanges: Boolean,
    private val content: Function2<*, *, *>,
    private val flag1: Boolean,
    private val text0: String,
    private val text1: String,
    private val text2: String,
    private val text3: String,
    private val text4: String,
    private val modifier: Modifier,
    private val weight: Float,
    private val onAction: Function0<*>,
    private val slot1: Function3<*, *, *, *>,
    private val slot2: Function3<*, *, *, *>,
    private val slot3: Function3<*, *, *, *>,
    private val onClose: Function0<*>,
    private val body: Function2<*, *, *>,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val count0: Int,
    private val count1: Int,
    private val count2: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(p1: Composer, p2: Int): Any? {
        // The argument list matches ProfileComponentsLambda15 except that text0 is non-null, so a
        // null must be resolved before construction. The Composer and Int come last, after count2.
        return lambda19(
            hasUnsavedTextChanges, content, flag1, text0, text1, text2, text3, text4, modifier,
            weight, onAction, slot1, slot2, slot3, onClose, body, flag2, flag3, flag4,
            count0, count1, count2, p1, p2
        )
    }
}
