/*
 * Renders the post composer body as a bold title field, a divider and a rich document editor.
 * While the keyboard is hidden, a formatting and media toolbar is shown below them. The class
 * holds no state of its own and works on composer state passed in from outside, so edits made here
 * are visible to whoever owns those holders. Title edits go through change with a copied draft,
 * and editor upload requests go to uploadHandler together with the job, attempt, progress and
 * failure maps, the semaphore and the generation counter. The media buttons call into picker.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.CommunitySubmission

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore

/**
 * progress and failures are snapshot maps, so updates to them recompose the editor that reads
 * them. jobs and uploadAttempts are plain maps, so writing to them never triggers recomposition.
 */
internal class MobilePostComposerPageBody(
    private val keyboardVisible: Boolean,
    private val editable: Boolean,
    private val editor: CommunityDocumentEditorState,
    private val picker: CommunityMediaPicker,
    private val viewModel: AppViewModel,
    private val draft: MutableState<MobilePostDraft>,
    private val receipt: MutableState<CommunitySubmission?>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val progress: SnapshotStateMap<String, Pair<Int, String>>,
    private val failures: SnapshotStateMap<String, String>,
    private val jobs: MutableMap<String, Job>,
    private val uploadAttempts: MutableMap<String, String>,
    private val scope: CoroutineScope,
    private val uploadSlots: Semaphore,
    private val composeBodyHeight: Dp,
    private val uploadGeneration: MutableIntState,
    private val picking: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(Modifier) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 18.dp)) {
                val title = draft.value.title
                // Remembered per editor instance, so the same lambda is reused across
                // recompositions. When the title gains focus, any text selection in the body
                // editor is cleared.
                val onFocusChanged = remember(editor) {
                    { focus: FocusState -> if (focus.isFocused) editor.clearTextSelection() }
                }
                // The 180 limit is checked before newlines become spaces, and that swap keeps the
                // length the same. Input over the limit is dropped whole and only error is set.
                // For example, pasting text that would make the title 181 characters leaves the
                // draft unchanged.
                BasicTextField(
                    value = title,
                    onValueChange = { next ->
                        // Titles are single-line and capped at 180 characters
                        if (next.length <= 180) change(viewModel, draft, receipt, error, notice, draft.value.copy(title = next.replace('\n', ' ')))
                        else error.value = "\u6807\u9898\u6700\u591a 180 \u5b57\uff0c\u8bf7\u7f29\u77ed\u540e\u518d\u8f93\u5165"
                    },
                    modifier = Modifier.fillMaxWidth().onFocusChanged(onFocusChanged).padding(vertical = 6.dp),
                    enabled = editable,
                    textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp),
                    decorationBox = titleDecoration(draft)
                )
                // The counter only appears near the cap, from 160 characters on, for example
                // "165/180".
                if (draft.value.title.length >= 160) Text("${draft.value.title.length}/180", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            HorizontalDivider(color = Color(0xFFE9EAED))
            Column(Modifier.padding(horizontal = 16.dp, vertical = 18.dp)) {
                // The body limit depends on the formal type: OFFICIAL_GUIDE allows 20,000,
                // FORMAL_RELEASE allows 8,000 and any other value allows 50,000.
                CommunityDocumentEditor(
                    state = editor,
                    editable = editable,
                    maxCharacters = if (draft.value.formalType == "OFFICIAL_GUIDE") 20_000 else if (draft.value.formalType == "FORMAL_RELEASE") 8_000 else 50_000,
                    attachments = draft.value.attachments,
                    progress = progress,
                    failures = failures,
                    onUpload = remember(jobs, viewModel, uploadAttempts, scope, uploadSlots, editor) {
                        // The handler is rebuilt only when jobs, viewModel, uploadAttempts, scope,
                        // uploadSlots or editor changes instance. The other holders are passed as
                        // the same state objects each time.
                        uploadHandler(jobs, viewModel, uploadAttempts, failures, progress, scope, draft, uploadGeneration, uploadSlots, editor, receipt, error, notice)
                    },
                    maxHeight = composeBodyHeight
                )
            }
            HorizontalDivider(color = Color(0xFFEEEFF2))
            // The toolbar is removed entirely while the keyboard is visible.
            if (!keyboardVisible) {
                // Media buttons are disabled while a pick is in progress. The two formal types
                // only turn off file attachments, so images and video stay available for them.
                CommunityDocumentToolbar(
                    state = editor,
                    editable = editable,
                    mediaEnabled = editable && !picking.value,
                    onImages = remember(picker) { { picker.images() } },
                    onVideo = remember(picker) { { picker.video() } },
                    attachmentEnabled = draft.value.formalType !in setOf("OFFICIAL_GUIDE", "FORMAL_RELEASE"),
                    onAttachment = remember(picker) { { picker.attachment() } }
                )
            }
        }
    }
}

/**
 * The placeholder shows only while the draft title is empty. It uses the field's size, weight and
 * line height at 52% alpha, and inner() then draws the actual field. It reads draft.value rather
 * than the field's value argument.
 */
private fun titleDecoration(draft: MutableState<MobilePostDraft>): @Composable (@Composable () -> Unit) -> Unit =
    { inner ->
        if (draft.value.title.isEmpty()) Text("标题", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.52f), fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
        inner()
    }
