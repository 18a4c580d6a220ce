package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/** Passes the captured flags, callback and states on to [lambda55]. */
internal class ProfileComponentsLambda55(
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val onClose: Function0<*>?,
    private val saving: MutableState<*>,
    private val confirmDiscard: MutableState<*>
) : Function0<Any?> {
    /**
     * The order must match lambda55, since swapping flag1 and flag2 or the two states still
     * compiles.
     */
    override fun invoke(): Any? {
        return lambda55(flag1, flag2, onClose, saving, confirmDiscard)
    }
}
