package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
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

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun WorkCommentComposer(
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
    var mentionsOpen by remember { mutableStateOf(false) }
    var sheetOpen by remember { mutableStateOf(false) }
    // Only the saved sheet's open state survives recreation. The other panels reset to closed.
    var savedOpen by rememberSaveable { mutableStateOf(false) }
    val value = draft.value
    val sending = draft.sending
    val tooLong = draft.tooLong
    val reply = draft.reply
    var pickerOpen by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val uploadJob = remember { mutableStateOf<Job?>(null) }

    fun resumeImage() {
        val item = draft.pendingImage ?: return
        // The token ties progress, failure and finish callbacks to this one upload attempt. A null
        // token means no upload is started.
        val token = draft.startUpload() ?: return
        // UNDISPATCHED runs the body in the current frame up to its first suspension, so the
        // upload starts before resumeImage returns.
        uploadJob.value = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var json: String? = null
            try {
                // The in-progress status is shown with its percentage. Any other status is shown
                // as its own text followed by an ellipsis.
                json = uploadImage(item) { percent, status ->
                    draft.imageProgress(
                        token,
                        if (status == "上传中") "正在上传图片 $percent%" else "$status…"
                    )
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that cancelling from onCancelImage is not recorded
                // as a failed upload. The finally block still runs and releases the slot with a
                // null result.
                throw cause
            } catch (error: Exception) {
                draft.imageFailed(token, error.message ?: "图片处理暂时失败，原图已保留")
            } finally {
                // 无论成败都释放上传占位；仅上传成功时带上结果。
                draft.finishUpload(token, json)
            }
        }
    }

    val picker = rememberCommunityMediaPicker(
        onPicked = { media ->
            if (media.mime in setOf("image/png", "image/jpeg", "image/gif", "image/webp") && draft.retainImage(media)) {
                resumeImage()
            } else {
                // Rejected media is deleted at once, so the picked file never outlives the pick.
                // The toast reads the 3-image limit when the draft is already full, otherwise it
                // asks to settle the pending image.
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
        onDenied = { showToast(it) },
        onSize = { pickerOpen = it }
    )

    // Dismiss unwinds the innermost layer first: the emoji sheet, then the saved sheet, and only
    // then the draft itself. The mention popup is not part of this chain.
    fun close() {
        if (sheetOpen) sheetOpen = false
        else if (savedOpen) savedOpen = false
        else draft.close()
    }

    WorkCommentDialog(onDismiss = ::close) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 148.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Every input is ignored while sending. Opening the emoji sheet closes the saved
                // sheet and the reverse, so at most one of them is shown. The picker cannot reopen
                // while it is already open.
                WorkCommentTextArea(
                    value = value,
                    onValueChange = { if (!sending) draft.setValue(it) },
                    onPick = { if (!sending && !pickerOpen) picker() },
                    onSelectMedia = { if (!sending && !pickerOpen) picker() },
                    onRetryImage = {
                        if (!sending && draft.retryPendingImage() && draft.pendingImage != null) {
                            resumeImage()
                        }
                    },
                    onCancelImage = { uploadJob.value?.cancel(); draft.clearPendingImage() },
                    mentionsOpen = mentionsOpen,
                    onToggleMentions = { if (!sending) mentionsOpen = !mentionsOpen },
                    emojiOpen = sheetOpen,
                    onToggleEmoji = { if (!sending) sheetOpen = !sheetOpen; if (!sending) savedOpen = false },
                    savedOpen = savedOpen,
                    onToggleSaved = { if (!sending) savedOpen = !savedOpen; if (!sending) sheetOpen = false },
                    pickerOpen = pickerOpen,
                    reply = reply,
                    onClearReply = draft::clearReply,
                    modifier = Modifier.fillMaxSize(),
                    hint = hint,
                    onClose = onClose?.let { onClose -> { onClose() } },
                    focusRequester = focus
                )
                if (mentionsOpen) {
                    WorkCommentMentionPopup(
                        onSearch = searchMention,
                        onPick = { id, name ->
                            draft.insert(id, name)
                            mentionsOpen = false
                        },
                        onClose = { mentionsOpen = false },
                        modifier = Modifier.trapDialogTouch(),
                        anchorLeft = true
                    )
                }
                if (sheetOpen) {
                    WorkCommentEmojiSheet(
                        onPick = draft::insert,
                        modifier = Modifier.trapDialogTouch(),
                        onClose = { sheetOpen = false }
                    )
                }
                if (savedOpen) {
                    WorkCommentSavedSheet(
                        modifier = Modifier.trapDialogTouch(),
                        onPick = draft::insert,
                        onClose = { savedOpen = false }
                    )
                }
            }
            WorkCommentSendButton(
                onClick = {
                    draft.submission(enabled)?.let {
                        onSend(it)
                    }
                },
                enabled = draft.canSend(enabled) && !sending,
                sending = sending
            )
        }
    }
}
