/*
 * Repeats for every gesture, so each first down, whether consumed or not, clears emoji selection.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.awaitEachEmojiGesture(
    selectingEmoji: MutableState<Boolean>,
) {
    awaitEachGesture {
        awaitDownAndCloseEmoji(selectingEmoji)
    }
}
