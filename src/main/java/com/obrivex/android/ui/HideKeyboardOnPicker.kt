/*
 * Hides the software keyboard while either the mention or the emoji picker is open. It never shows
 * the keyboard, and a null controller does nothing.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

private fun hideKeyboardOnPicker(
    keyboard: SoftwareKeyboardController?,
    selectingMention: MutableState<Boolean>,
    selectingEmoji: MutableState<Boolean>
) {
    if (selectingMention.value || selectingEmoji.value) {
        keyboard?.hide()
    }
}
