package com.obrivex.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Scrolls the composer's editor so the caret stays inside the visible [height]. With [overflow]
 * the trailing empty line under the text is kept in view as well.
 */
internal suspend fun updateEditorMetrics(
    content: WovoonEmojiEditorContent,
    value: TextFieldValue,
    overflow: Boolean,
    density: Density,
    lineHeight: Dp,
    scroll: ScrollState,
    layout: MutableState<TextLayoutResult?>,
    height: MutableIntState,
) {
    val result = layout.value ?: return
    // A layout for older text would give the caret of another string.
    if (result.layoutInput.text != content.text || height.intValue <= 0) return
    val offset = content.offsets.originalToTransformed(value.selection.end).coerceIn(0, content.text.length)
    val caret = result.getCursorRect(offset)
    val extra = if (overflow && offset == content.text.length) with(density) { lineHeight.toPx() } else 0f
    val top = caret.top.toInt()
    val bottom = (caret.bottom + extra).toInt()
    when {
        top < scroll.value -> scroll.scrollTo(top)
        bottom > scroll.value + height.intValue -> scroll.scrollTo(bottom - height.intValue)
    }
}
