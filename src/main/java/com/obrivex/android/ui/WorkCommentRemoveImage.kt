/*
 * A callable that forwards an image path to the draft's removeImage.
 */
package com.obrivex.android.ui

internal class WorkCommentRemoveImage(private val draft: WorkCommentDraft) : (String) -> Unit {
    override fun invoke(path: String) = draft.removeImage(path)
}
