/*
 * Lifts content above a shown keyboard by its inset plus a gap, or by zero when the keyboard is
 * hidden.
 */
package com.obrivex.android.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun keyboardAwareBottomLift(keyboardInset: Dp, gapAboveKeyboard: Dp = 12.dp): Dp {
    return if (keyboardInset > 0.dp) keyboardInset + gapAboveKeyboard else 0.dp
}
