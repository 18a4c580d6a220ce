/*
 * Lays out the bottom comment-composer sheet: a reply header, a scrollable text editor, image
 * thumbnails with upload status, an action bar with a length counter and send button, and an
 * optional emoji panel or mention picker. The editor's height is worked out on each composition
 * from the last text layout and the room the other rows leave in the container. Caller-owned
 * MutableState flags (expanded, selectingEmoji, selectingMention, picking) decide which sections
 * appear, and the buttons here write back to them. Text edits, images, mentions and emoji all go
 * through the shared draft object. Sending ends in either onSaveDraft or draft.beginSend followed
 * by onSend.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.SentimentSatisfiedAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.CommentMention
import com.obrivex.android.platform.CommunityMediaFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Must run inside a BoxWithConstraints, because maxHeight caps the editor, the emoji panel and the
 * mention list. The caller owns every MutableState passed in, so flag changes made here survive
 * recomposition and are visible to the caller.
 */
@Composable
internal fun BoxWithConstraintsScope.WorkCommentComposerBody(
    value: TextFieldValue,
    tooLong: Boolean,
    draft: WorkCommentDraft,
    replyTarget: WorkCommentReply?,
    keyboard: SoftwareKeyboardController?,
    expanded: MutableState<Boolean>,
    selectingEmoji: MutableState<Boolean>,
    picking: MutableState<Boolean>,
    searchMentions: suspend (query: String, limit: Int) -> List<CommentMention>,
    sending: Boolean,
    selectingMention: MutableState<Boolean>,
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
    val density = LocalDensity.current
    // Rebuilt only when the text changes; if it finds any emoji matches, the style below switches
    // the line height from 24sp to 32sp.
    val emojiContent = remember(value.text) { WovoonEmojiEditorContent(value.text) }
    val style = MaterialTheme.typography.bodyLarge.copy(
        color = Color(0xFF1A1D23),
        fontSize = 17.sp,
        lineHeight = if (emojiContent.matches.isEmpty()) 24.sp else 32.sp,
    )
    val lineHeight = with(density) { style.lineHeight.toDp() }
    // Last TextLayoutResult reported by the editor. It stays null until the first layout, so the
    // height math below falls back to a single line height.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Pixel height of the editor box, written by onSizeChanged. It is a key of the metrics effect,
    // so a resize reruns it.
    val height = remember { mutableIntStateOf(0) }
    val scroll = rememberScrollState()
    // Mirrors isScrollInProgress, so the custom scrollbar is drawn only while the user is
    // scrolling.
    val scrollVisible = remember { mutableStateOf(false) }
    // While below the limit, one extra empty line is kept under the text.
    val belowLimit = workCommentLength(value.text) < WORK_COMMENT_LIMIT

    // Keyed on the scroll state object, so a single collector runs for as long as that state
    // lives.
    LaunchedEffect(scroll) {
        snapshotFlow { scroll.isScrollInProgress }.collect { scrollVisible.value = it }
    }
    // Reruns whenever the selection, text, layout, expansion, measured height or limit flag
    // changes, so updateEditorMetrics always sees current values; it receives the mutable layout
    // and height holders.
    LaunchedEffect(value.selection, value.text, layout.value, expanded.value, height.intValue, belowLimit) {
        updateEditorMetrics(
            content = emojiContent,
            value = value,
            overflow = belowLimit,
            density = density,
            lineHeight = lineHeight,
            scroll = scroll,
            layout = layout,
            height = height,
        )
    }

    // Measured text height in dp; before any layout exists it is one line.
    val textHeight = with(density) {
        (layout.value?.size?.height ?: lineHeight.roundToPx()).toDp()
    }
    // More than two laid-out lines make the expand toggle available even while the sheet is
    // collapsed.
    val openFullAsDefault = (layout.value?.lineCount ?: 1) > 2
    // The toggle is hidden when the sheet is collapsed and holds at most two lines, or when it is
    // expanded in a container under 320dp. Example: collapsed with 3 lines shows it; expanded with
    // maxHeight 300dp hides it.
    val hideEditorAction =
        (!expanded.value && !openFullAsDefault) ||
            (expanded.value && maxHeight < 320.dp)
    val showEditorAction = !hideEditorAction
    // At least two lines tall; otherwise the text height plus the spare line kept below the limit.
    // Example: lineHeight 24dp, text 72dp, below the limit gives max(48, 96) = 96dp.
    val inputHeight = max(lineHeight * 2, textHeight + if (belowLimit) lineHeight else 0.dp)
    // Part of the text height not covered by lineCount whole lines, never negative. It is added to
    // the seven-line cap so that this extra height is not cut off. Example: 5 lines at 24dp in
    // 130dp of text gives 10dp.
    val scrollableHeight = max(
        0.dp,
        textHeight - ((layout.value?.lineCount ?: 1) * lineHeight),
    )
    // At least 52dp, and grows when font scaling makes 24sp plus 16dp padding taller.
    val actionsHeight = max(52.dp, with(density) { 24.sp.toDp() } + 16.dp)
    // 48% of the container, capped at 300dp. Example: maxHeight 800dp gives 384dp, so 300dp is
    // used.
    val emojiHeight = if (selectingEmoji.value) (maxHeight * 0.48f).coerceAtMost(300.dp) else 0.dp
    // One 18sp status line plus 8dp of padding, reserved only when that line is shown.
    val statusHeight = if (tooLong || draft.restoredPending) with(density) { 18.sp.toDp() } + 8.dp else 0.dp
    // The emoji panel height is folded into this value so that fixedHeight counts it.
    val imageStripHeight = (if (draft.images.isNotEmpty()) 150.dp else 0.dp) + emojiHeight
    val progressHeight = if (draft.uploading || picking.value) 24.dp else 0.dp
    // Everything in the sheet except the editor itself.
    val fixedHeight = imageStripHeight + progressHeight + 30.dp + actionsHeight + statusHeight +
        (if (replyTarget != null) 48.dp else 0.dp) +
        (if (showEditorAction) 36.dp else 0.dp)
    // Smallest of content height, seven lines plus overflow, and the space left over. Example:
    // lineHeight 24dp, inputHeight 200dp, no overflow gives 168dp; with maxHeight 600dp and
    // fixedHeight 250dp the space left is 350dp, so the editor stops at 168dp and scrolls. This
    // value applies only while collapsed.
    val maxEditorHeight = minOf(
        inputHeight,
        lineHeight * 7 + scrollableHeight,
        max(0.dp, maxHeight - fixedHeight),
    )

    // While collapsed, a ripple-free box covering the whole area catches taps outside the sheet,
    // closes the draft and hides the keyboard.
    if (!expanded.value) {
        Box(
            Modifier.matchParentSize()
                .semantics { contentDescription = "关闭输入框" }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    draft.close()
                    keyboard?.hide()
                },
        )
    }
    // The sheet is pinned to the bottom. When expanded it fills maxHeight and drops the rounded
    // top corners. Its empty tap detector gives the sheet its own pointer handler, so taps on
    // blank parts of the sheet land here and not on the dismiss box drawn beneath it.
    Column(
        Modifier.align(Alignment.BottomCenter)
            .fillMaxWidth()
            .then(if (expanded.value) Modifier.height(this@WorkCommentComposerBody.maxHeight) else Modifier)
            .clip(
                RoundedCornerShape(
                    topStart = if (expanded.value) 0.dp else 16.dp,
                    topEnd = if (expanded.value) 0.dp else 16.dp,
                ),
            )
            .background(Color.White)
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(horizontal = 12.dp)
            .padding(top = 8.dp, bottom = 6.dp),
    ) {
        // The expanded-only header; its back button only collapses the sheet and does not close
        // the draft.
        if (expanded.value) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                AppBackButton(
                    { expanded.value = false },
                    Modifier.align(Alignment.CenterStart),
                )
                Text(
                    text = "发评论",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF1A1D23),
                    fontSize = 18.sp,
                )
            }
        }
        // While active, the mention picker replaces the reply row, editor and attachment rows. Its
        // list height is maxHeight minus the action row minus 72dp (expanded) or 24dp, clamped to
        // 0..300dp. Example: 400dp − 52dp − 24dp = 324dp, so 300dp is used.
        if (selectingMention.value) {
            val maxListHeight =
                ((this@WorkCommentComposerBody.maxHeight - actionsHeight) - (if (expanded.value) 72.dp else 24.dp)).coerceIn(0.dp, 300.dp)
            // A selected author closes the picker only if draft.mention accepts it; otherwise a
            // toast explains the limits and the picker stays open.
            CommentMentionPicker(
                searchMentions,
                { author ->
                    if (draft.mention(author)) {
                        selectingMention.value = false
                    } else {
                        showToast("每条评论最多 @ 10 位作者，且正文不能超过 500 字")
                    }
                },
                { selectingMention.value = false },
                maxListHeight,
            )
        } else {
            if (replyTarget != null) {
                Row(Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "回复 @${replyTarget.name}",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF777E8A),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Closing the reply target calls draft.close, the same call the outside-tap
                    // dismiss uses. It is disabled while sending.
                    IconButton({ draft.close() },
                        enabled = !sending,
                        content = {
                            Icon(
                                imageVector = Icons.Outlined.Close,
                                contentDescription = null,
                            )
                        })
                }
            }
            // Grey editor card that takes the remaining height when expanded. A tap anywhere on it
            // closes the emoji panel, focuses the editor and shows the keyboard. The detector
            // restarts when the draft or the text changes.
            Column(
                Modifier.fillMaxWidth()
                    .then(if (expanded.value) Modifier.weight(1f) else Modifier)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFF3F3F4))
                    .pointerInput(draft, value.text) {
                        detectTapGestures {
                            selectingEmoji.value = false
                            focus.requestFocus()
                            keyboard?.show()
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // Collapsed, the editor gets the computed maxEditorHeight; expanded, it fills the
                // card. Each measured size is fed back into height, which reruns the metrics
                // effect.
                val editorModifier = Modifier.fillMaxWidth()
                    .then(if (expanded.value) Modifier.weight(1f) else Modifier.height(maxEditorHeight))
                    .onSizeChanged { height.intValue = it.height }
                Box(
                    modifier = editorModifier,
                ) {
                    Column(
                        Modifier.fillMaxSize()
                            .verticalScroll(scroll),
                    ) {
                        Box {
                            // The placeholder sits under the editor in the same Box and is shown
                            // only for empty text.
                            if (value.text.isEmpty()) {
                                Text(
                                    text = placeholder,
                                    style = style.copy(color = Color(0xFF98A0AD)),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Edits go through draft::edit and the editor is disabled while
                            // sending. Each new layout is stored for the height math. The final
                            // flag is false while the emoji panel or mention picker is open.
                            CommentTextEditor(
                                value,
                                draft::edit,
                                Modifier.fillMaxWidth()
                                    .padding(end = 5.dp)
                                    .focusRequester(focus)
                                    .pointerInput(Unit) {
                                        // requireUnconsumed = false lets this see the down event
                                        // even after the text field has consumed it. Any touch on
                                        // the text therefore closes the emoji panel without
                                        // consuming the touch itself.
                                        awaitEachGesture {
                                            awaitFirstDown(requireUnconsumed = false)
                                            selectingEmoji.value = false
                                        }
                                    },
                                style,
                                !sending,
                                { layout.value = it },
                                WorkCommentAttachImage(draft, scope, uploadImage, imageJob),
                                !selectingEmoji.value && !selectingMention.value,
                            )
                            // Runs when the composable enters and whenever the emoji panel closes,
                            // returning focus and the keyboard to the editor. Opening the panel
                            // leaves the keyboard hidden by the emoji button.
                            LaunchedEffect(focus, selectingEmoji.value) {
                                if (!selectingEmoji.value) {
                                    focus.requestFocus()
                                    keyboard?.show()
                                }
                            }
                        }
                        // The spare line sits inside the scrolled content, so it scrolls with the
                        // text.
                        if (belowLimit) Spacer(Modifier.height(lineHeight))
                    }
                    // The thin custom scrollbar appears only during a scroll and only when the
                    // scroll range is more than 2dp.
                    if (scrollVisible.value && scroll.maxValue > with(density) { 2.dp.roundToPx() }) Canvas(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .width(3.dp)
                            .fillMaxHeight()
                            .semantics { contentDescription = "评论滚动条" },
                        onDraw = {
                            val maxValue = scroll.maxValue
                            if (maxValue > 0 && size.height > 0f) {
                                // Thumb length follows the visible share of the content.
                                val thumbHeight = (size.height * size.height / (size.height + maxValue))
                                    .coerceAtLeast(18.dp.toPx())
                                    .coerceAtMost(size.height)
                                // The thumb travels the free track in proportion to scroll
                                // progress. Example: track 100px, thumb 25px, scroll 150 of 300
                                // gives a top of 75 × 0.5 = 37.5px.
                                val thumbTop =
                                    (size.height - thumbHeight) * scroll.value.coerceIn(0, maxValue) / maxValue
                                // The stroke is as wide as the canvas, and round caps give the
                                // thumb rounded ends.
                                drawLine(
                                    color = Color(0xFFB9BBC0),
                                    start = Offset(size.width / 2, thumbTop),
                                    end = Offset(size.width / 2, thumbTop + thumbHeight),
                                    strokeWidth = size.width,
                                    cap = StrokeCap.Round,
                                )
                            }
                        })
                }
                // The toggle flips expansion and keeps focus and the keyboard on the editor. Its
                // icon and accessibility label follow the current state.
                if (showEditorAction) {
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp),
                        contentAlignment = Alignment.CenterEnd,
                        content = {
                            IconButton(
                                onClick = {
                                    expanded.value = !expanded.value
                                    focus.requestFocus()
                                    keyboard?.show()
                                },
                                modifier = Modifier
                                    .size(36.dp)
                                    .semantics {
                                        contentDescription =
                                            if (expanded.value) "收起输入框" else "全屏输入"
                                    },
                                content = { WorkCommentExpandIcon(expanded) },
                            )
                        })
                }
            }
            // The remove callback is passed only when not sending, so thumbnails cannot be removed
            // during a send.
            CommentImages(
                draft.images,
                if (!sending) draft::removeImage else null,
            )
            if (picking.value) Text("正在读取所选图片…",
                fontSize = 12.sp,
            )
            if (draft.uploading) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    draft.imageProgress,
                    Modifier.weight(1f),
                    fontSize = 12.sp,
                )
                // Cancels the current image job, if there is one.
                TextButton(onClick = { imageJob.value?.cancel() }) { Text("取消") }
            }
            // The upload error is shown with a note that the images were kept.
            if (draft.imageError.isNotBlank()) Text(
                "${draft.imageError}；图片已保留",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
            // Retry and ignore appear only when an image is pending and no upload is running.
            // Retry resumes through WorkCommentResumeImage; ignore discards the pending image.
            draft.pendingImage?.takeIf { !draft.uploading }?.let { image ->
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(WorkCommentResumeImage(draft, scope, uploadImage, imageJob), enabled = !sending) {
                        Text("重试")
                    }
                    TextButton(onClick = {
                        draft.discardImage()
                    }, enabled = !sending) {
                        Text("忽略")
                    }
                }
            }
            // Only one status line is shown; the length error takes priority over the
            // unconfirmed-send notice.
            if (tooLong || draft.restoredPending) Text(
                if (tooLong) "字数超出限制" else "上次发送结果未确认，请先查看评论列表",
                Modifier.padding(start = 4.dp, top = 4.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Row(
            Modifier.fillMaxWidth()
                .height(actionsHeight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mention action is removed when mentions are not allowed. The labels also serve
            // as the keys matched in the when below, so renaming one changes that behaviour.
            val actions = listOf(
                Icons.Outlined.Image to "图片",
                Icons.Outlined.AlternateEmail to "艾特@",
                Icons.Outlined.SentimentSatisfiedAlt to "表情",
            ).filter { allowMentions || it.second != "艾特@" }
            for (action in actions) {
                // Every action is disabled while sending, uploading or reading picked images.
                val enabled =
                    !sending && !draft.uploading && !picking.value
                IconButton(
                    onClick = {
                        when (action.second) {
                            "图片" -> {
                                selectingEmoji.value = false
                                picker.images(true)
                            }

                            "表情" -> {
                                // Clears any IME composition before toggling the emoji panel,
                                // closes the mention picker and hides the keyboard.
                                draft.edit(draft.value.copy(composition = null))
                                selectingMention.value = false
                                selectingEmoji.value = !selectingEmoji.value
                                keyboard?.hide()
                            }

                            else -> {
                                // Closes the emoji panel, clears the composition and opens the
                                // mention picker with the keyboard hidden.
                                selectingEmoji.value = false
                                draft.edit(draft.value.copy(composition = null))
                                selectingMention.value = true
                                keyboard?.hide()
                            }
                        }
                    },
                    modifier = Modifier.size(48.dp),
                    enabled = enabled,
                ) { Icon(action.first, action.second) }
            }
            Spacer(Modifier.weight(1f))
            // The counter uses the same workCommentLength measure as the limit checks.
            Text(
                text = "${workCommentLength(value.text)}/500 字",
                modifier = Modifier.padding(end = 12.dp),
                color = if (tooLong) MaterialTheme.colorScheme.error else Color(0xFF858B98),
                fontSize = 12.sp,
            )
            // In save-draft mode an empty comment is allowed. Otherwise text or images are
            // required. Sending is also blocked by an open mention picker, a running or pending
            // upload, image picking, an unfinished IME composition, over 500 counted characters,
            // or an ongoing send.
            val canSend = !selectingMention.value &&
                (onSaveDraft != null || value.text.isNotBlank() || draft.images.isNotEmpty()) &&
                !draft.uploading &&
                draft.pendingImage == null &&
                !picking.value &&
                value.composition == null &&
                workCommentLength(value.text) <= 500 &&
                !sending
            Button(
                modifier = Modifier.heightIn(min = 40.dp),
                enabled = canSend,
                shape = RoundedCornerShape(24.dp),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Brand.violet,
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFFF4F4F5),
                    disabledContentColor = Color(0xFFB6B6B9),
                ),
                onClick = {
                    if (onSaveDraft != null) {
                        // In save-draft mode the keyboard is hidden and onSaveDraft is called.
                        // Otherwise onSend runs only if beginSend returns a submission; a null
                        // result sends nothing.
                        keyboard?.hide()
                        onSaveDraft()
                    } else {
                        draft.beginSend()?.let(onSend)
                    }
                },
            ) { Text(if (onSaveDraft != null) "完成" else if (sending) "发送中" else "发送") }
        }
        // The emoji panel sits below the action row at the reserved emojiHeight. Inserts go
        // through draft.emoji, and a toast is shown when it refuses one.
        if (selectingEmoji.value) WovoonEmojiPanel(
            !sending,
            emojiHeight,
            { emoji ->
                if (!draft.emoji(emoji)) {
                    showToast("字数超出限制")
                }
            },
        )
    }
}
