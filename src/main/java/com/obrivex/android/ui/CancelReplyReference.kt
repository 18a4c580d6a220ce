/*
 * Wraps the draft's cancelReply member as a no-argument callback bound to this draft.
 */
package com.obrivex.android.ui

private fun WorkCommentDraft.cancelReplyReference(): () -> Unit = this::cancelReply
