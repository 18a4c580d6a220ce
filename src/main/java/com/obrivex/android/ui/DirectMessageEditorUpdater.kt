/*
 * Wraps a string change callback and the editor state as a function object that forwards each new
 * TextFieldValue to directMessageComposerUpdateEditor.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class DirectMessageEditorUpdater(
    private val onValueChange: (String) -> Unit,
    private val editorValue: MutableState<TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(result: TextFieldValue) {
        directMessageComposerUpdateEditor(onValueChange, editorValue, result)
    }
}
