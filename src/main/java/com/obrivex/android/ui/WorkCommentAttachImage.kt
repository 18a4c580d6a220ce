/*
 * Wraps the draft, coroutine scope, uploader and job holder into a callable that takes a picked
 * media file and forwards everything to attach.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.CommunityMediaFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * uploadImage takes a transfer and a callback of Int and String, and returns a String or null.
 */
internal class WorkCommentAttachImage(
    private val draft: WorkCommentDraft,
    private val scope: CoroutineScope,
    private val uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String?,
    private val imageJob: MutableState<Job?>,
) : (CommunityMediaFile) -> Unit {
    override fun invoke(file: CommunityMediaFile) = attach(draft, scope, uploadImage, imageJob, file)
}
