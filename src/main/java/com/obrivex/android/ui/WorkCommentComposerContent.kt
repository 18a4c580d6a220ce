/*
 * Builds the comment editor's outer frame and hands the actual editing UI to
 * WorkCommentComposerBody. It hides the software keyboard while a mention or emoji is being
 * chosen. It lays out a full-size box padded for safe-drawing and keyboard insets, white only when
 * expanded. The same MutableState holders read here are passed to the body, so the body's changes
 * to selection or expansion drive this frame's effect and background.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.CommentMention

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Renders the editor body and applies platform keyboard policy.
@Composable
internal fun WorkCommentComposerContent(
    selectingMention: MutableState<Boolean>,
    selectingEmoji: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    value: TextFieldValue,
    tooLong: Boolean,
    draft: WorkCommentDraft,
    replyTarget: WorkCommentReply?,
    picking: MutableState<Boolean>,
    searchMentions: suspend (String, Int) -> List<CommentMention>,
    sending: Boolean,
    focus: FocusRequester,
    placeholder: String,
    scope: CoroutineScope,
    uploadImage: suspend (
        CommentImageTransfer,
        (Int, String) -> Unit,
    ) -> String?,
    imageJob: MutableState<Job?>,
    onSaveDraft: (() -> Unit)?,
    onSend: (WorkCommentSubmission) -> Unit,
    allowMentions: Boolean,
    picker: CommunityMediaPicker,
) {
    ConfigureAdaptiveIme()
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // Keyed on both flags, so the effect reruns on any change to either. It acts only when one is
    // true: mention going false to true hides the keyboard, while true to false reruns but does
    // not reopen it.
    LaunchedEffect(selectingMention.value, selectingEmoji.value) {
        if (selectingMention.value || selectingEmoji.value) {
            // The controller can be null when none is provided, in which case nothing is hidden.
            softwareKeyboardController?.hide()
        }
    }
    // When collapsed, the transparent background leaves the content behind the composer visible.
    val backgroundColor = if (expanded.value) Color.White else Color.Transparent
    // The background is applied before the inset padding, so its colour also fills the area under
    // the system bars and keyboard.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
    ) {
        // Arguments are positional, so any reordering of the body's parameters must be matched
        // here.
        WorkCommentComposerBody(
            value,
            tooLong,
            draft,
            replyTarget,
            softwareKeyboardController,
            expanded,
            selectingEmoji,
            picking,
            searchMentions,
            sending,
            selectingMention,
            focus,
            placeholder,
            scope,
            uploadImage,
            imageJob,
            onSaveDraft,
            onSend,
            allowMentions,
            picker,
        )
    }
}
