/*
 * Gives the input field focus and the soft keyboard, but leaves both alone while emoji selection
 * is open.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

fun refocusUnlessSelectingEmoji(
    focus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    selectingEmoji: MutableState<Boolean>,
) {
    if (!selectingEmoji.value) {
        focus.requestFocus()
        // When the controller is null, only focus is requested.
        keyboard?.show()
    }
}
