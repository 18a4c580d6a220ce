/*
 * Scrolls the editor by the least amount that keeps the cursor visible, using the latest text
 * layout and the viewport height in pixels. The selection end is mapped into the laid-out text,
 * and one extra line of space is added when the cursor sits at the very end.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private suspend fun scrollCursorIntoView(
    editorContent: WovoonEmojiEditorContent,
    value: TextFieldValue,
    spareLine: Boolean,
    density: Density,
    scroll: ScrollState,
    layout: MutableState<TextLayoutResult?>,
    viewport: MutableIntState,
    lineHeight: Dp
) {
    val result = layout.value ?: return
    if (viewport.intValue <= 0) return
    // A layout of different text would give wrong cursor coordinates, so this waits for a matching
    // layout.
    if (result.layoutInput.text != editorContent.text) return
    val cursor = result.getCursorRect(editorContent.offsets.originalToTransformed(value.selection.end))
    val bottomPaddingPx = if (spareLine && value.selection.end == value.text.length) {
        with(density) { lineHeight.toPx() }
    } else {
        0f
    }
    val bottom = cursor.bottom + bottomPaddingPx
    // For example, with scroll 100, viewport 400 and bottom 560, 560 > 500 gives a target of 160.
    val target = when {
        bottom > scroll.value + viewport.intValue -> {
            (bottom - viewport.intValue).toInt()
        }
        cursor.top < scroll.value -> cursor.top.toInt()
        else -> scroll.value
    }
    // Clamping keeps the spare line from over-scrolling past maxValue.
    scroll.scrollTo(target.coerceIn(0, scroll.maxValue))
}
