/*
 * Loops forever, marking every change of each pointer event as consumed; it ends only through
 * coroutine cancellation.
 */
package com.obrivex.android.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    while (true) awaitPointerEvent().changes.forEach { it.consume() }
}
