/*
 * A no-argument callable that forwards to the draft's discardImage.
 */
package com.obrivex.android.ui

internal class WorkCommentDiscardImage(private val draft: WorkCommentDraft) : () -> Unit {
    override fun invoke() = draft.discardImage()
}
