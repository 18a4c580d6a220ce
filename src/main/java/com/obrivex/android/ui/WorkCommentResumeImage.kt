/*
 * Bundles the draft, scope, uploader and job holder into a no-argument callable that hands them
 * all to resumeImage.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.CommentImageTransfer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Takes the same four dependencies as WorkCommentAttachImage, so both can share one job holder.
 */
internal class WorkCommentResumeImage(
    private val draft: WorkCommentDraft,
    private val scope: CoroutineScope,
    private val uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String?,
    private val imageJob: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() = resumeImage(draft, scope, uploadImage, imageJob)
}
