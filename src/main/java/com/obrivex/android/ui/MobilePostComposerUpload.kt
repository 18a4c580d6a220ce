/*
 * Uploads one post attachment under a shared semaphore and, if the attempt still passes current,
 * stores the returned URL in the draft and completes the editor's inline placeholder. Control runs
 * from acquiring a permit, through the request made by vm.communityRequest, to a cancellation
 * check and then the current check before any draft change. An error message is stored per
 * attachment id only for an attempt that is still current, and cancellation is rethrown. The
 * shared progress, jobs and uploadAttempts maps are keyed by attachment id.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obrivex.android.platform.CommunitySubmission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun uploadAttachment(
    uploadSlots: Semaphore,
    failures: SnapshotStateMap<String, String>,
    attachment: PostAttachment,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    jobs: MutableMap<String, Job>,
    uploadAttempts: MutableMap<String, String>,
    vm: AppViewModel,
    editor: CommunityDocumentEditorState,
    localId: String,
    generation: Int,
    attempt: String,
    draftState: MutableState<MobilePostDraft>,
    uploadGenerationState: MutableIntState,
    receiptState: MutableState<CommunitySubmission?>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    scope: CoroutineScope
) {
    try {
        // withPermit caps how many uploads run at once to the semaphore's permits and releases the
        // permit even when the block throws.
        uploadSlots.withPermit {
            val url = vm.communityRequest(true) { api ->
                // The media goes up through the platform's checked upload, which reports its
                // asset id and progress while this attempt is current.
                uploadAttachmentMedia(api, attachment, localId, generation, uploadAttempts, attempt, draftState, uploadGenerationState, vm, receiptState, errorState, noticeState, scope, progress)
            }
            // A job cancelled while the request was in flight throws here, before the editor or
            // draft is touched.
            currentCoroutineContext().ensureActive()
            if (current(localId, generation, uploadAttempts, attachment, attempt, draftState, uploadGenerationState)) {
                // The attachment is read again from the latest draft rather than from the
                // parameter, so the current inline flag and caption are used; if the attachment
                // was removed, this is null and the editor step is skipped.
                val upload = draftState.value.attachments.firstOrNull { it.id == attachment.id }
                if (upload?.inline == true) {
                    editor.finishUpload(
                        id = upload.id,
                        media = communityUploadedNode(upload.file, url, upload.caption)
                    )
                }
                val current = draftState.value
                // Only the entry with the matching id gets the new url; every other attachment is
                // kept as it is.
                change(vm, draftState, receiptState, errorState, noticeState, current.copy(
                    attachments = current.attachments.map { item ->
                        if (item.id == attachment.id) {
                            item.copy(url = url)
                        } else {
                            item
                        }
                    }
                ))
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation never reaches the Exception branch and is never recorded
        // as an upload failure.
        throw error
    } catch (error: Exception) {
        if (current(localId, generation, uploadAttempts, attachment, attempt, draftState, uploadGenerationState)) {
            // When the exception has no message, a fixed fallback text is stored instead.
            failures[attachment.id] = error.message ?: "上传失败，请重试"
        }
    } finally {
        // Only clear the bookkeeping if this upload has not been superseded by a newer attempt.
        if (current(localId, generation, uploadAttempts, attachment, attempt, draftState, uploadGenerationState)) {
            progress.remove(attachment.id)
            jobs.remove(attachment.id)
            uploadAttempts.remove(attachment.id)
        }
    }
}
