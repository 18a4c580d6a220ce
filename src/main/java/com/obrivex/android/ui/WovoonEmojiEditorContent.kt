/*
 * Turns source text into display text where each known emoji token becomes one transparent em
 * space, and records positions so images can be drawn over them. offsets maps cursor offsets
 * between the two strings through the boundaries list.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

internal class WovoonEmojiEditorContent(val source: String) {
    val matches = wovoonEmojiMatches(source)
    val positions = mutableListOf<Pair<Int, WovoonEmoji>>()
    /**
     * boundaries[i] is the source offset matching display offset i. It has one entry per display
     * character plus the leading 0.
     */
    private val boundaries = mutableListOf(0)
    val text = buildAnnotatedString {
        var cursor = 0
        matches.forEach { (range, emoji) ->
            while (cursor < range.first) {
                append(source[cursor])
                cursor++
                boundaries += cursor
            }
            // length is the display index of the em space about to be appended for this emoji.
            positions += length to emoji
            // Each emoji token is shown as a single invisible em space
            withStyle(SpanStyle(color = Color.Transparent, fontSize = 30.sp)) { append('\u2003') }
            cursor = range.last + 1
            boundaries += cursor
        }
        while (cursor < source.length) {
            append(source[cursor])
            cursor++
            boundaries += cursor
        }
    }
    val offsets = object : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int {
            val clamped = offset.coerceIn(0, source.length)
            val index = boundaries.binarySearch(clamped)
            // Offsets inside a token snap to its end. For "a[无丸微笑]b", boundaries are [0,1,7,8], so
            // source offset 4 maps to display offset 2.
            return if (index < 0) (-index - 1).coerceAtMost(boundaries.lastIndex) else index
        }

        override fun transformedToOriginal(offset: Int): Int = boundaries[offset.coerceIn(0, boundaries.lastIndex)]
    }
}
