/*
 * Builds the composer's settings section and its submit button from state holders that the caller
 * shares with other composer code. It reads the current draft and community, then wraps the
 * helpers navigate, change, addTag and submit in remembered lambdas. Those lambdas capture the
 * MutableState objects and read their values only when invoked, so they act on current state.
 * ComposerSettings gets the lambdas, and the section ends with a cloud-save notice and a
 * full-width button. Both submit paths pass the same arguments and differ only in the final flag:
 * true from the settings publish action, false from the button.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun LazyItemScope.MobilePostComposerSettingsItem(
    editable: Boolean,
    editor: CommunityDocumentEditorState,
    types: List<CommunityPostType>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    vm: AppViewModel,
    tagInput: String,
    scope: CoroutineScope,
    editScroll: LazyListState,
    workState: MutableState<WorkCommunity?>,
    uploadAttempts: Map<String, String>,
    jobs: Map<String, Job>,
    store: CommunityDraftStore,
    api: ComposerRequests,
    draftState: MutableState<MobilePostDraft>,
    pickingState: MutableState<Boolean>,
    navigatingBackState: MutableState<Boolean>,
    errorState: MutableState<String>,
    pageState: MutableState<ComposerPage>,
    receiptState: MutableState<CommunitySubmission?>,
    noticeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    loadingPostState: MutableState<Boolean>,
    postLoadErrorState: MutableState<String>,
    confirmResubmitState: MutableState<Boolean>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    confirmPublishState: MutableState<Boolean>,
    failures: SnapshotStateMap<String, String>,
    uploadGenerationState: MutableIntState,
    suppressDisposeSave: MutableState<Boolean>,
    skipSaveState: MutableState<Boolean>,
    savedState: MutableState<MobilePostDraft>,
    saveErrorState: MutableState<String>,
    explicitlySavedState: MutableState<MobilePostDraft>,
) {
    val draft = draftState.value
    val community = workState.value
    val messageEditing = (editable)
    // Publishing needs editing enabled, no pick in progress and draft content. With editable true,
    // picking false and hasContent false, this is false while the button below stays enabled.
    val publishEnabled: Boolean = (messageEditing) && (!pickingState.value) && (draftState.value.hasContent)
    // Remembering the bound reference keyed on editor keeps one function instance across
    // recompositions until the editor object changes.
    val editorAction: () -> Unit = remember(editor) { editor::clearTextSelection }
    val postTypes = types
    // Leaves the settings page for ComposerPage.COMMUNITY through navigate, which also receives
    // the navigating-back, error and page state holders.
    val composerSettingsNavigate: () -> Unit = remember(editor, focusManager, keyboard) {
        { navigate(editor, focusManager, keyboard, navigatingBackState, errorState, pageState, ComposerPage.COMMUNITY) }
    }
    val changeDraft: (MobilePostDraft) -> Unit = remember(vm) {
        { updated: MobilePostDraft -> change(vm, draftState, receiptState, errorState, noticeState, updated) }
    }
    // tagInput is a plain parameter, not state, so it is a key here: without it the lambda would
    // keep the first tag text it captured.
    val publishSubmission: () -> Unit = remember(tagInput, vm, editor, focusManager, keyboard, scope, editScroll, workState, uploadAttempts, jobs, store, api) {
        { submit(tagInput, scope, editor, focusManager, keyboard, busyState, pickingState, loadingPostState, postLoadErrorState, draftState, confirmResubmitState, progress, errorState, vm, receiptState, noticeState, navigatingBackState, pageState, editScroll, workState, confirmPublishState, uploadAttempts, jobs, failures, uploadGenerationState, suppressDisposeSave, store, skipSaveState, savedState, saveErrorState, api, explicitlySavedState, true) }
    }
    val tagInputChange: (String) -> Unit = remember(vm) {
        { it: String ->
            // Overly long tag input is rejected with an error
            if (it.length > 204) {
                errorState.value = "话题输入过长，请分次添加"
            } else {
                // Reads draftState at invocation time, so only pendingTagInput changes and the
                // other fields keep their latest values.
                val updated = draftState.value.copy(
                    pendingTagInput = it
                )
                change(vm, draftState, receiptState, errorState, noticeState, updated)
            }
        }
    }
    // Rebuilt whenever tagInput changes, so addTag always receives the text currently shown in the
    // field.
    val addTagAction: () -> Unit = remember(tagInput, vm) {
        { addTag(tagInput, draftState, errorState, vm, receiptState, noticeState) }
    }
    ComposerSettings(
        draft,
        community,
        postTypes,
        editable,
        composerSettingsNavigate,
        changeDraft,
        publishSubmission,
        publishEnabled,
        tagInput,
        tagInputChange,
        addTagAction,
        editorAction,
    )
    // ── Cloud draft saved notice ──
    if (noticeState.value == "已保存到云端草稿") {
        Text(text = noticeState.value, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
    }
    // Unlike publishEnabled, this does not check draft content, so the button can be pressed on an
    // empty draft.
    val buttonEnabled = editable && !pickingState.value
    val buttonSubmission: () -> Unit = remember(tagInput, vm, editor, focusManager, keyboard, scope, editScroll, workState, uploadAttempts, jobs, store, api) {
        { submit(tagInput, scope, editor, focusManager, keyboard, busyState, pickingState, loadingPostState, postLoadErrorState, draftState, confirmResubmitState, progress, errorState, vm, receiptState, noticeState, navigatingBackState, pageState, editScroll, workState, confirmPublishState, uploadAttempts, jobs, failures, uploadGenerationState, suppressDisposeSave, store, skipSaveState, savedState, saveErrorState, api, explicitlySavedState, false) }
    }
    // The label comes from MobilePostSubmitLabel, whose result is invoked with the button's
    // RowScope as its argument. It reads busyState and draftState.
    Button(
        onClick = buttonSubmission,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 12.dp).heightIn(min = 52.dp),
        enabled = buttonEnabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800), contentColor = Color.White),
    ) { MobilePostSubmitLabel(busyState, draftState)(this) }
}
