/*
 * Caps work comment text at WORK_COMMENT_LIMIT characters, counting a surrogate pair as one.
 * normalizeWorkCommentEdit passes composing or in-limit values through; otherwise it finds the
 * span the edit changed, trims only that span so text around it survives, then remaps the
 * selection. The length, limit and offset helpers share one surrogate-aware walk. Callers pass the
 * prior value so the changed span can be found.
 */
package com.obrivex.android.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal const val WORK_COMMENT_LIMIT = 500

internal fun normalizeWorkCommentEdit(
    value: TextFieldValue,
    previous: TextFieldValue = TextFieldValue(),
): TextFieldValue {
    // While an IME composition is active the text is left whole, so the limit applies only once
    // composing ends.
    if (value.composition != null) return value
    if (workCommentLength(value.text) <= WORK_COMMENT_LIMIT) return value

    // Locate the edited span from the previous selection, or by diffing both texts
    // when the selection does not explain the change.
    var changedStart = previous.selection.min
    val tail = previous.text.substring(previous.selection.max)
    // Example: previous "abcde" with the cursor at 3 leaves tail "de"; new text "abcXYZde" gives
    // changedEnd 8 - 2 = 6, so "XYZ" is the edited span.
    var changedEnd = value.text.length - tail.length
    if (
        changedEnd < changedStart ||
        !value.text.startsWith(previous.text.substring(0, changedStart)) ||
        !value.text.endsWith(tail)
    ) {
        // Counts the leading characters both texts share.
        var shared = 0
        while (
            shared < minOf(previous.text.length, value.text.length) &&
            previous.text[shared] == value.text[shared]
        ) shared++
        changedStart = safeCommentOffset(value.text, shared)
        var prefix = previous.text.length
        var suffix = value.text.length
        // Strips the common suffix but never past changedStart, so the two ends cannot cross.
        while (
            prefix > changedStart &&
            suffix > changedStart &&
            previous.text[prefix - 1] == value.text[suffix - 1]
        ) {
            prefix--
            suffix--
        }
        changedEnd = suffix
        // Pushes the end past a split pair so the replacement never holds half a character.
        if (
            changedEnd in 1..<value.text.length &&
            value.text[changedEnd].isLowSurrogate() &&
            value.text[changedEnd - 1].isHighSurrogate()
        ) changedEnd++
    }
    val prefix = value.text.substring(0, changedStart)
    val suffixText = value.text.substring(changedEnd)
    // Example: with prefix 300 and suffix 250, 500 - 550 floors to 0 and the inserted text is
    // dropped.
    val allowed = (
        WORK_COMMENT_LIMIT -
            workCommentLength(prefix) -
            workCommentLength(suffixText)
        ).coerceAtLeast(0)
    val replacement = limitWorkComment(
        value.text.substring(changedStart, changedEnd),
        allowed,
    )
    val normalized = prefix + replacement + suffixText
    // The untouched prefix and suffix alone exceed the limit, so the whole text is cut from the
    // start.
    if (workCommentLength(normalized) > WORK_COMMENT_LIMIT) {
        val bounded = limitWorkComment(normalized)
        return value.copy(
            text = bounded,
            selection = TextRange(
                safeCommentOffset(bounded, value.selection.start),
                safeCommentOffset(bounded, value.selection.end),
            ),
        )
    }
    val replacementEnd = changedStart + replacement.length
    return value.copy(
        text = normalized,
        selection = TextRange(
            value.selection.start.remapOffset(normalized, changedEnd, replacementEnd),
            value.selection.end.remapOffset(normalized, changedEnd, replacementEnd),
        ),
    )
}

/**
 * Offsets inside the kept replacement stay; offsets after the old span shift left by the removed
 * count; offsets in the cut part snap to replacementEnd. Example: changedEnd 10, replacementEnd 7,
 * offset 12 gives 9.
 */
private fun Int.remapOffset(
    text: String,
    changedEnd: Int,
    replacementEnd: Int,
) = safeCommentOffset(
    text,
    when {
        this <= replacementEnd -> this
        this >= changedEnd -> this - (changedEnd - replacementEnd)
        else -> replacementEnd
    },
)

// Keeps an offset inside the text and off the middle of a surrogate pair.
private fun safeCommentOffset(text: String, offset: Int): Int {
    val value = offset.coerceIn(0, text.length)
    if (value in 1..<text.length &&
        text[value].isLowSurrogate() &&
        text[value - 1].isHighSurrogate()
    ) return value - 1
    return value
}

// Counts a surrogate pair as a single character.
internal fun workCommentLength(text: String): Int {
    var index = 0
    var count = 0
    while (index < text.length) {
        index += if (
            text[index].isHighSurrogate() &&
            index + 1 < text.length &&
            text[index + 1].isLowSurrogate()
        ) 2 else 1
        count++
    }
    return count
}

/**
 * Walks whole characters up to limit and never ends inside a pair; a limit of zero or less yields
 * an empty string.
 */
internal fun limitWorkComment(text: String, limit: Int = WORK_COMMENT_LIMIT): String {
    var count = 0
    var index = 0
    while (index < text.length && count < limit) {
        index += if (
            text[index].isHighSurrogate() &&
            index + 1 < text.length &&
            text[index + 1].isLowSurrogate()
        ) 2 else 1
        count++
    }
    return text.take(index)
}
