/*
 * Renders the confirm button of a delete dialog for one draft. On click it deletes the draft from
 * the store, reloads the archive list and closes the dialog. If delete throws, the dialog stays
 * open and errorState gets a message.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.Job

/**
 * The draft parameter is the one the dialog asks about, which need not be the draft currently open
 * in the editor.
 */
@Composable
internal fun MobilePostComposerPageConfirmDelete(
    store: CommunityDraftStore,
    draft: MobilePostDraft,
    uploadAttempts: MutableMap<String, String>,
    jobs: MutableMap<String, Job>,
    archivesState: MutableState<List<MobilePostDraft>>,
    draftState: MutableState<MobilePostDraft>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    failures: SnapshotStateMap<String, String>,
    uploadGenerationState: MutableIntState,
    savedState: MutableState<MobilePostDraft>,
    confirmDeleteState: MutableState<MobilePostDraft?>,
    errorState: MutableState<String>,
) {
    ConfirmationButton(
        onClick = {
            runCatching { store.delete(draft) }
                .onSuccess {
                    archivesState.value = store.list()
                    // Deleting the draft that is open also resets the editor.
                    if (draftState.value.localId == draft.localId) {
                        // Uploads are stopped before the draft is replaced, through the shared job
                        // and attempt maps, progress, failures and the upload generation counter.
                        mobilePostComposerPageCancelUploads(uploadAttempts, jobs, progress, failures, uploadGenerationState)
                        draftState.value = MobilePostDraft()
                        // Both states hold the same new draft, so the editor and its saved copy
                        // start out equal.
                        savedState.value = draftState.value
                    }
                    confirmDeleteState.value = null
                }
                .onFailure { errorState.value = "删除失败，请重试" }
        },
    ) {
        Text("删除")
    }
}
