/*
 * Detects taps with an empty handler, so tap events are consumed and nothing happens.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.consumeTaps() {
    detectTapGestures(onTap = {})
}
