/*
 * Renders the comment entry point for a work: a collapsed bar, or caller-supplied content, whose
 * click opens the draft composer when logged in and requests login otherwise. A separate helper
 * starts a reply to a comment. The shared WorkCommentDraft holds the open flag, text, images and
 * the send in progress. The send callback hides the keyboard or shows a toast only when
 * completeSend returns true for that attempt.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.CommentMention

internal fun openWorkCommentReply(draft: WorkCommentDraft, comment: BulletComment, loggedIn: Boolean, onRequestLogin: () -> Unit) {
    // Replies are only started for published comments; any other status is ignored without
    // feedback.
    if (comment.moderationStatus != "PUBLISHED") return
    // When replyTo returns false, a "sending, please wait" toast appears and the reply target is
    // left unchanged.
    if (!loggedIn) onRequestLogin() else if (!draft.replyTo(comment)) showToast("正在发送，请稍候")
}

@Composable
internal fun WorkCommentInputArea(
    draft: WorkCommentDraft,
    loggedIn: Boolean,
    onRequestLogin: () -> Unit,
    onSend: (String, String, List<String>, List<String>, (Boolean, String?) -> Unit) -> Unit,
    mention: suspend (String, Int) -> List<CommentMention> = { _, _ -> error("作者搜索不可用") },
    uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String,
    modifier: Modifier = Modifier,
    content: (@Composable (() -> Unit) -> Unit)? = null,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on its inputs so the handler never captures a stale login state, draft or login
    // callback.
    val open = remember(loggedIn, draft, onRequestLogin) { { if (loggedIn) draft.show() else onRequestLogin() } }
    if (content != null) content(open) else {
        HorizontalDivider(color = Color(0xFFE9ECF2))
        Surface(onClick = open, modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), shape = AppCorners.card, color = Color(0xFFF2F4F7)) {
            // Placeholder order is the login prompt, then the draft text, then an image count such
            // as 已添加 2 张图片, then the default hint. Grey follows blank draft text even while logged
            // out.
            Text(text = if (!loggedIn) "登录后发评论" else draft.value.text.ifBlank { if (draft.images.isNotEmpty()) "已添加 ${draft.images.size} 张图片" else "有什么想法，展开说说" }, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = if (draft.value.text.isBlank()) Color(0xFF98A0AD) else Color(0xFF1A1D23), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // Logging out hides the composer but leaves draft.open unchanged.
    if (draft.open && loggedIn) {
        // An empty string stands for a missing parent. A returned message takes priority over the
        // default 已发送 toast, which shows only on success.
        val submit = remember(onSend, draft, keyboard) { { attempt: WorkCommentSubmission -> onSend(attempt.text, attempt.parentId.orEmpty(), attempt.images, attempt.mentionIds) { success, message -> if (draft.completeSend(attempt, success)) { if (success) keyboard?.hide(); if (message != null) showToast(message) else if (success) showToast("已发送") } } } }
        WorkCommentComposer(draft, submit, mention, uploadImage)
    }
}
