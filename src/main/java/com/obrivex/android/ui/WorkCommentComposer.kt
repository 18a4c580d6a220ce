/*
 * Shows a dialog for writing a work comment, keeping its UI flags in remembered state and handing
 * layout to WorkCommentComposerContent. Picked media must be one of four image types and be
 * accepted by the draft, after which the draft's pending image is uploaded. Each upload runs as a
 * coroutine in the composable's scope, and its Job is stored in a MutableState that the content
 * also receives. Uploads follow the draft's token cycle: startUpload issues a token, progress and
 * failure report with that token, and finishUpload always runs last.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.CommentMention

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
internal fun WorkCommentComposer(
    draft: WorkCommentDraft,
    onSend: (WorkCommentSubmission) -> Unit,
    searchMention: suspend (prefix: String, exclusiveStartKey: Int) -> List<CommentMention> = { _, _ ->
        error("作者搜索不可用")
    },
    uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String = { _, _ ->
        error("图片上传不可用")
    },
    hint: String = "有什么想法，展开说说",
    onClose: (() -> Unit)? = null,
    enabled: Boolean = true
) {
    val mentionsOpen = remember { mutableStateOf(false) }
    val sheetOpen = remember { mutableStateOf(false) }
    // Only this flag is saveable, so it survives activity recreation while the other flags reset
    // to false.
    val expanded = rememberSaveable { mutableStateOf(false) }
    val pickerOpen = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Holds the most recent upload Job; each call to uploadWorkCommentImage overwrites it.
    val uploadJob = remember { mutableStateOf<Job?>(null) }

    // onBusy mirrors the picker's busy state into pickerOpen.
    val picker = rememberCommunityMediaPicker(
        onPicked = { media ->
            if (media.mime in setOf("image/png", "image/jpeg", "image/gif", "image/webp") && draft.retainImage(media)) {
                // The upload reads draft.pendingImage rather than the picked media, so the draft
                // decides which item is sent.
                draft.pendingImage?.let { uploadWorkCommentImage(draft, scope, uploadImage, uploadJob, it) }
            } else {
                // A rejected file is deleted; the toast depends on the image count, so with 3
                // images it shows the limit message, and with 1 image plus a pending one it asks
                // to resolve that image first.
                deleteCommunityMediaFile(media.path)
                showToast(
                    if (draft.images.size >= 3) {
                        "每条评论最多 3 张图片"
                    } else {
                        "请先处理或移除待处理图片"
                    }
                )
            }
        },
        onError = { showToast(it) },
        onBusy = { pickerOpen.value = it },
        videoMaxMb = 0,
    )

    // Dismiss unwinds the innermost layer first: the emoji sheet, and only then the draft itself.
    // The mention popup is not part of this chain.
    fun close() {
        if (sheetOpen.value) sheetOpen.value = false
        else draft.close()
    }

    WorkCommentDialog(onDismissRequest = ::close) {
        // Input is disabled both while the draft is sending and when the caller passes enabled =
        // false.
        WorkCommentComposerContent(
            mentionsOpen, sheetOpen, expanded, draft.value, draft.tooLong, draft, draft.reply, pickerOpen,
            searchMention, draft.sending || !enabled, focus, hint, scope, uploadImage, uploadJob, onClose, onSend,
            allowMentions = true, picker = picker,
        )
    }
}

internal fun uploadWorkCommentImage(
    draft: WorkCommentDraft,
    scope: CoroutineScope,
    uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String?,
    uploadJob: MutableState<Job?>,
    item: CommentImageTransfer,
) {
        // A null token means the draft refused a new upload, so no coroutine is launched.
        val token = draft.startUpload() ?: return
        // UNDISPATCHED runs the body up to its first suspension before launch returns, so the
        // upload starts inside this call.
        uploadJob.value = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var json: String? = null
            try {
                // The "上传中" status becomes a percent message; any other status is shown with an
                // ellipsis appended.
                json = uploadImage(item) { percent, status ->
                    draft.imageProgress(
                        token,
                        if (status == "上传中") "正在上传图片 $percent%" else "$status…"
                    )
                }
            } catch (cause: CancellationException) {
                // Rethrowing keeps a cancelled upload from being reported as a failure; json stays
                // null, so finishUpload receives no result.
                throw cause
            } catch (error: Exception) {
                // The fixed message covers exceptions that carry no message.
                draft.imageFailed(token, error.message ?: "图片处理暂时失败，原图已保留")
            } finally {
                // 无论成败都释放上传占位；仅上传成功时带上结果。
                draft.finishUpload(token, json)
            }
        }
}

/** A picked image joins the draft when it may, and its upload starts at once. */
internal fun attach(
    draft: WorkCommentDraft,
    scope: CoroutineScope,
    uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String?,
    imageJob: MutableState<Job?>,
    file: com.obrivex.android.platform.CommunityMediaFile,
) {
    // When the draft refuses the file, nothing else happens here: unlike the picker path, the file
    // is not deleted and no toast is shown.
    if (draft.retainImage(file)) resumeImage(draft, scope, uploadImage, imageJob)
}

/** Uploads the draft's pending image again (after a failure). */
internal fun resumeImage(
    draft: WorkCommentDraft,
    scope: CoroutineScope,
    uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String?,
    imageJob: MutableState<Job?>,
) {
    // Does nothing when the draft has no pending image.
    draft.pendingImage?.let { uploadWorkCommentImage(draft, scope, uploadImage, imageJob, it) }
}
