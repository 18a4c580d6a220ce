/*
 * Uploads an attachment's file through the platform API and wires up two callbacks. One writes the
 * returned asset id into the draft, and the other forwards progress to updateUploadProgress. Both
 * act only when current(...) returns true for this local id, generation and attempt. The function
 * returns the String result of uploadCommunityMedia.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.PlatformApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun uploadAttachmentMedia(
    api: PlatformApi,
    attachment: PostAttachment,
    localId: String,
    generation: Int,
    uploadAttempts: MutableMap<String, String>,
    attempt: String,
    draft: MutableState<MobilePostDraft>,
    uploadGeneration: MutableIntState,
    vm: AppViewModel,
    receipt: MutableState<CommunitySubmission?>,
    error: MutableState<String>,
    notice: MutableState<String>,
    scope: CoroutineScope,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
): String {
    val file = attachment.file
    val assetId = attachment.assetId
    return api.uploadCommunityMedia(
        file,
        assetId,
        { assetId ->
            if (current(
                    localId,
                    generation,
                    uploadAttempts,
                    attachment,
                    attempt,
                    draft,
                    uploadGeneration,
                )
            ) {
                // The asset id is merged into draft.value at callback time, not the draft from when the
                // upload started, so edits made during the upload are kept. Only the entry with
                // this attachment's id changes.
                val current = draft.value
                // Example: with attachments [a, b] and attachment.id equal to b.id, only b
                // receives the new asset id and a is left unchanged.
                val updated = current.attachments.map {
                    if (it.id == attachment.id) it.copy(assetId = assetId) else it
                }
                // change receives the whole updated draft, not just the changed attachment.
                change(
                    vm,
                    draft,
                    receipt,
                    error,
                    notice,
                    current.copy(attachments = updated),
                )
            }
        },
    ) { value, text ->
        scope.launch {
            // Launching in scope means the progress callback returns without waiting for this
            // update.
            updateUploadProgress(
                progress,
                attachment,
                value,
                text,
                localId,
                generation,
                uploadAttempts,
                attempt,
                draft,
                uploadGeneration,
            )
        }
    }
}
