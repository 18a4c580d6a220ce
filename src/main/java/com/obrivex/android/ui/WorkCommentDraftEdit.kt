/*
 * A callable that passes each new text field value straight to the draft's edit.
 */
package com.obrivex.android.ui

import androidx.compose.ui.text.input.TextFieldValue

internal class WorkCommentDraftEdit(private val draft: WorkCommentDraft) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) = draft.edit(value)
}
