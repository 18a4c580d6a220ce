/*
 * Shows a bottom sheet where the user picks a GOLD or DIRT attitude for a game and can add an
 * optional text or image comment, then submits both. TaojinFeedbackSheet reads login, profile and
 * vote state from the view model and owns the submit logic. TaojinFeedbackForm keeps the user's
 * not-yet-sent choice locally and uses previewFeedbackVote to show the counts as they would be
 * after submitting. On submit the vote is changed first, and the comment is sent through
 * submitBullet only after the vote succeeds. If either step fails, the draft is kept and an error
 * is shown, and the sheet cannot be dismissed while a submission is running.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.CommentMention
import com.obrivex.android.platform.WorkVoteState

/**
 * Connects the view model to the form and decides what Submit does: request login, change or
 * withdraw the vote, then send any comment.
 */
@Composable
fun TaojinFeedbackSheet(
    vm: AppViewModel,
    game: AppListing,
    onDismiss: () -> Unit,
    onRequestLogin: () -> Unit,
) {
    val ui = rememberWorkVote(game.id)
    val loggedIn by vm.loggedIn.collectAsState()
    val profile by vm.profile.collectAsState()
    // The draft key joins the game id, profile id and login flag, so a change to any of them gives
    // a different key string.
    val draft = rememberWorkCommentDraft("taojin:${game.id}:${profile?.id}:$loggedIn")
    // Keyed on game and profile, so switching either one resets the submitting flag and the error.
    var submitting by remember(game.id, profile?.id) { mutableStateOf(false) }
    var error by remember(game.id, profile?.id) { mutableStateOf<String?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Rebuilds the form when the game, profile or login state changes, which also drops the form's
    // remembered intended choice.
    key(game.id, profile?.id, loggedIn) {
    TaojinFeedbackForm(
        workId = game.id,
        title = game.title,
        vote = ui,
        draft = draft,
        submitting = submitting,
        error = error,
        onDismiss = { if (!submitting) onDismiss() },
        onSubmit = { targetChoice ->
            if (!loggedIn) {
                // When logged out, Submit only asks for login and sends nothing.
                onRequestLogin()
            } else if (!submitting && !ui.busy && !ui.syncing && ui.state != null) {
                // Uses the same test for "has comment" as the form, so the button's enabled state
                // matches what gets sent.
                val hasComment = draft.value.text.isNotBlank() || draft.images.isNotEmpty() || draft.pendingImage != null
                val submission = if (hasComment) draft.beginSend() else null
                // There is content but beginSend returned null, so the draft cannot be sent yet;
                // the vote is not touched.
                if (hasComment && submission == null) {
                    error = "请先完成当前输入，再提交评价"
                } else {
                submitting = true
                error = null
                val current = ui.state?.choice
                // Runs once the vote step has finished; ok tells whether the server reached the
                // intended state.
                fun complete(ok: Boolean) {
                    // On failure the pending send is handed back to the draft as not sent, so its
                    // text stays for a retry.
                    if (!ok) {
                        submission?.let { draft.completeSend(it, false) }
                        submitting = false
                        error = "评价尚未提交，文字已保留，请重试"
                        return
                    }
                    // There was no comment, so a successful vote is enough to close the sheet.
                    if (submission == null) {
                        submitting = false
                        keyboard?.hide()
                        onDismiss()
                        return
                    }
                    // The comment is sent only after the vote succeeds; the callback settles the
                    // draft and either closes the sheet or shows the server's message or a
                    // fallback.
                    vm.submitBullet(game.id, submission.text, submission.parentId, { sent, message ->
                        draft.completeSend(submission, sent)
                        submitting = false
                        if (sent) {
                            keyboard?.hide()
                            onDismiss()
                        } else {
                            error = message ?: "态度已提交，文字发送失败，请重试"
                        }
                    }, submission.images, submission.mentionIds)
                }
                when {
                    // If the choice is unchanged, no vote call is made. Example: the server has
                    // GOLD and the target is GOLD, so this goes straight to the comment step.
                    targetChoice == current -> complete(true)
                    // Sets a new choice; it succeeds only if the reply marks the vote as active.
                    targetChoice != null -> vm.voteWork(game.id, targetChoice, false) { ok, active -> complete(ok && active) }
                    else -> current?.let { vm.voteWork(game.id, it) { ok, active -> complete(ok && !active) } }
                }
                }
            }
        },
        iconUrl = game.iconUrl,
        summary = game.summary.ifBlank { game.subtitle },
        onOpenEditor = { if (loggedIn) draft.show() else onRequestLogin() },
        searchMentions = { query, limit -> vm.communityRequest(true, commentMentionSearch(query, limit)) },
        uploadImage = { transfer, onProgress -> vm.communityRequest(true, UploadCommentImage(transfer, onProgress)::invoke) },
    )
    }
}

/**
 * Recomputes the counts as if the user's vote moved from state.choice to choice. Example: gold 10,
 * dirt 3, choice GOLD, new DIRT gives gold 9, dirt 4. Clamping at 0 keeps a count from going
 * negative if it did not include the user's vote. A null state gives null.
 */
internal fun previewFeedbackVote(state: WorkVoteState?, choice: String?) = state?.copy(
    goldCount = (state.goldCount - (if (state.choice == "GOLD") 1 else 0) + (if (choice == "GOLD") 1 else 0)).coerceAtLeast(0L),
    dirtCount = (state.dirtCount - (if (state.choice == "DIRT") 1 else 0) + (if (choice == "DIRT") 1 else 0)).coerceAtLeast(0L),
    choice = choice,
)

/**
 * Draws the sheet. The default search and upload lambdas throw, so callers must pass real ones to
 * enable those features in the composer.
 */
@Composable
internal fun TaojinFeedbackForm(
    workId: String,
    title: String,
    vote: WorkVoteUi,
    draft: WorkCommentDraft,
    submitting: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (String?) -> Unit,
    iconUrl: String = "",
    summary: String = "",
    onOpenEditor: () -> Unit = { draft.show() },
    searchMentions: suspend (String, Int) -> List<CommentMention> = { _, _ -> throw IllegalStateException("作者搜索不可用") },
    uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String = { _, _ -> throw IllegalStateException("图片上传不可用") },
) {
    // Until the user taps a side, the server's choice is shown; after that, the local intent and
    // its preview counts are shown.
    var intendedChoice by remember(workId) { mutableStateOf<String?>(null) }
    var intentEdited by remember(workId) { mutableStateOf(false) }
    val choice = if (intentEdited) intendedChoice else vote.state?.choice
    val displayState = if (intentEdited) previewFeedbackVote(vote.state, choice) else vote.state
    // True only when the intent differs from the server, including withdrawing a vote to null.
    val hasChanged = intentEdited && choice != vote.state?.choice
    val hasComment = draft.value.text.isNotBlank() || draft.images.isNotEmpty() || draft.pendingImage != null
    // The sheet state lambda is remembered once, so it reads the latest submitting value through
    // this holder.
    val currentSubmitting by rememberUpdatedState(submitting)
    // Outside taps and swipe-to-hide are both refused while submitting.
    ModalBottomSheet(
        onDismissRequest = { if (!submitting) onDismiss() },
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden || !currentSubmitting },
        ),
        containerColor = Color.White,
    ) {
        // Any bottom IME inset counts as a visible keyboard; this hides the hint and swaps the
        // "later" button for a spacer.
        val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f).imePadding().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weighted scroll area takes the leftover height, which keeps the Submit button
            // pinned below it.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("这款游戏，你怎么看？", fontSize = 25.sp, fontWeight = FontWeight.Bold)
                Text("玩后的真实感受，帮大家发现好作品。", color = Color(0xFF737980), fontSize = 14.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth()) {
                    Box(
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFFF5F6F8)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (iconUrl.isNotBlank()) {
                        AsyncImage(
                            model = iconUrl,
                            contentDescription = "游戏图标",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                        } else {
                            Icon(Icons.Outlined.SportsEsports, contentDescription = "游戏图标", tint = Color(0xFF8A9099), modifier = Modifier.size(32.dp))
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(
                            summary.ifBlank { "暂无简介" },
                            color = Color(0xFF737980),
                            fontSize = 14.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Text("整体体验", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Marks the preview as busy during submission, so the user cannot change sides
                // mid-request.
                val previewUi = vote.copy(state = displayState, busy = vote.busy || submitting)
                WorkDetailPkPreview(workId, previewUi) { targetChoice ->
                    intendedChoice = if (choice == targetChoice) null else targetChoice
                    intentEdited = true
                }
                vote.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text("聊聊你的体验", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("选填", color = Color(0xFF737980), fontSize = 14.sp)
                }
                // Opens the full editor, or asks for login through the sheet's callback; it shows
                // the draft text or a placeholder.
                Surface(
                    onClick = onOpenEditor, enabled = !submitting, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFF8F9FB), border = BorderStroke(1.dp, Color(0xFFDDE1E7)),
                ) { Text(draft.value.text.ifBlank { "文字评价" }) }
                if (!keyboardVisible) Text("一句话也可以，让创作者听见你的想法。", color = Color(0xFF737980), fontSize = 13.sp)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                Spacer(Modifier.height(4.dp))
            }
            // Needs something to submit, loaded vote state, no request in flight and no IME
            // composition still pending. hasChanged also lets a withdrawal (choice null) be
            // submitted.
            val canSubmit = (choice != null || hasChanged || hasComment) && vote.state != null && !submitting && !vote.busy && !vote.syncing && draft.value.composition == null
            Button(
                onClick = { onSubmit(choice) },
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF202528), contentColor = Color.White),
            ) { Text(if (submitting) "提交中…" else "提交") }
            if (!keyboardVisible) {
                TextButton(onClick = onDismiss, enabled = !submitting, modifier = Modifier.fillMaxWidth()) { Text("稍后") }
            } else {
                Spacer(Modifier.height(8.dp))
            }
        }
        // The composer's own send does nothing; the draft content goes out only through Submit.
        if (draft.open) {
            WorkCommentComposer(draft = draft, onSend = {}, searchMention = searchMentions, uploadImage = uploadImage, onClose = { draft.close() })
        }
    }
}
