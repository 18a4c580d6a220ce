/*
 * Renders the confirm button of a resubmit dialog for the draft open in the editor. On click it
 * closes the prompt, gives the draft a fresh request key from the view model, and saves it through
 * persist. It then passes the composer state to submit only if that save reports success. All
 * state holders are shared with the rest of the composer, so the writes made here are what submit
 * and the editor see next.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every state holder and map is owned by the caller, and this function keeps no state of its own.
 * It passes asDraft through to submit unchanged, followed by a final true argument.
 */
@Composable
internal fun MobilePostComposerPageConfirmResubmit(
    vm: AppViewModel,
    store: CommunityDraftStore,
    tagInput: String,
    editor: CommunityDocumentEditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    editScroll: LazyListState,
    workState: MutableState<WorkCommunity?>,
    uploadAttempts: MutableMap<String, String>,
    jobs: MutableMap<String, Job>,
    api: ComposerRequests,
    asDraft: Boolean,
    confirmResubmitState: MutableState<Boolean>,
    draftState: MutableState<MobilePostDraft>,
    suppressDisposeSave: MutableState<Boolean>,
    skipSaveState: MutableState<Boolean>,
    savedState: MutableState<MobilePostDraft>,
    saveErrorState: MutableState<String>,
    noticeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    pickingState: MutableState<Boolean>,
    loadingPostState: MutableState<Boolean>,
    postLoadErrorState: MutableState<String>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    errorState: MutableState<String>,
    receiptState: MutableState<CommunitySubmission?>,
    navigatingBackState: MutableState<Boolean>,
    pageState: MutableState<ComposerPage>,
    confirmPublishState: MutableState<Boolean>,
    failures: SnapshotStateMap<String, String>,
    uploadGenerationState: MutableIntState,
    explicitlySavedState: MutableState<MobilePostDraft>,
) {
    // Order matters inside the handler. The new key is written into draftState before persist
    // runs, so the saved copy and the submitted draft carry the same key. The prompt is closed
    // first, so the dialog is shut even when the save fails.
    ConfirmationButton(
        onClick = {
            confirmResubmitState.value = false
            // A resubmission goes out under a fresh request key.
            draftState.value = draftState.value.copy(submissionKey = vm.newCommunityRequestKey("post"), pendingSubmission = "")
            if (
                persist(
                    suppressDisposeSave,
                    store,
                    skipSaveState,
                    draftState,
                    savedState,
                    saveErrorState,
                    noticeState,
                )
            ) {
                // Submission runs only when persisting the updated draft returned true, so a
                // failed save sends nothing. The draft read from draftState already carries the
                // fresh request key and no pending submission.
                submit(
                    tagInput,
                    scope,
                    editor,
                    focusManager,
                    keyboard,
                    busyState,
                    pickingState,
                    loadingPostState,
                    postLoadErrorState,
                    draftState,
                    confirmResubmitState,
                    progress,
                    errorState,
                    vm,
                    receiptState,
                    noticeState,
                    navigatingBackState,
                    pageState,
                    editScroll,
                    workState,
                    confirmPublishState,
                    uploadAttempts,
                    jobs,
                    failures,
                    uploadGenerationState,
                    suppressDisposeSave,
                    store,
                    skipSaveState,
                    savedState,
                    saveErrorState,
                    api,
                    explicitlySavedState,
                    asDraft,
                    true,
                )
            }
        },
    ) {
        // ConfirmationButton takes this label as its trailing content lambda, while all behaviour
        // lives in onClick.
        Text("重新发布")
    }
}
