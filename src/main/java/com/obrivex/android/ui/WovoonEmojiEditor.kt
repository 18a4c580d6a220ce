/*
 * Post-processes a text field change so that an edit touching part of a known emoji token removes
 * or replaces the whole token. It trims the common prefix and suffix to find the changed span.
 * When nothing cuts into a token, the new value is returned untouched.
 */
package com.obrivex.android.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// An edit that touches part of an emoji token in the previous text replaces the whole token.
internal fun atomicWovoonEmojiEdit(previous: TextFieldValue, next: TextFieldValue): TextFieldValue {
    // Edits during IME composition pass through unchanged.
    if (previous.text == next.text || next.composition != null) return next
    var start = 0
    while (start < minOf(previous.text.length, next.text.length) && previous.text[start] == next.text[start]) start++
    var oldEnd = previous.text.length
    var newEnd = next.text.length
    while (oldEnd > start && newEnd > start && previous.text[oldEnd - 1] == next.text[newEnd - 1]) {
        oldEnd--
        newEnd--
    }
    if (start == oldEnd) return next
    // If the new text has a valid token in the changed span, such as a freshly inserted token, it
    // is kept as typed.
    if (wovoonEmojiMatches(next.text).any { (range, _) -> range.first < newEnd && range.last >= start }) return next
    val changedMatches = wovoonEmojiMatches(previous.text).filter { (range, _) -> range.first < oldEnd && range.last >= start }
    if (changedMatches.isEmpty()) return next
    // Backspacing the "]" of "a[无丸微笑]" gives start 6, oldEnd 7, token range 1..6. The span becomes
    // 1..7, the text becomes "a" and the cursor lands at 1.
    val replaceStart = minOf(start, changedMatches.first().first.first)
    val replaceEnd = maxOf(oldEnd, changedMatches.last().first.last + 1)
    val inserted = next.text.substring(start, newEnd)
    val text = previous.text.replaceRange(replaceStart, replaceEnd, inserted)
    return TextFieldValue(text, TextRange(replaceStart + inserted.length))
}
